/* Stand-in for the host application's feedback that can show its progress in a modal dialog. */
package com.im.df.api.support;

public interface DFFeedbackWithModalProgressDialog {

    void openModalProgressDialog();
}
