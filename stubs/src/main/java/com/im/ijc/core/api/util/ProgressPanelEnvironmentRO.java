/*
 * Stand-in for the host application's progress panel environment: a panel that shows what is
 * reported to its feedback (progress messages, a progress bar, and the output messages by type).
 */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ProgressPanelEnvironmentRO extends JPanel implements DFEnvironmentRO {

    private final DFFeedback feedback = new DFFeedback();
    private final JLabel messageLabel;
    private final JProgressBar progressBar = new JProgressBar();
    private final JTextArea outputArea = new JTextArea(8, 40);
    private final JButton cancelButton = new JButton("Cancel");

    /**
     * @param name shown until the first progress message
     * @param cancellable whether the panel offers a Cancel button
     */
    public ProgressPanelEnvironmentRO(String name, boolean cancellable) {
        super(new BorderLayout(5, 5));
        messageLabel = new JLabel(name);
        progressBar.setIndeterminate(true);
        outputArea.setEditable(false);
        cancelButton.addActionListener(e -> cancel());

        JPanel top = new JPanel(new BorderLayout(5, 5));
        top.add(messageLabel, BorderLayout.NORTH);
        top.add(progressBar, BorderLayout.CENTER);
        if (cancellable) {
            top.add(cancelButton, BorderLayout.EAST);
        }
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(outputArea), BorderLayout.CENTER);

        feedback.addPropertyChangeListener(evt -> EventQueue.invokeLater(() -> show(evt)));
    }

    @Override
    public DFFeedback getFeedback() {
        return feedback;
    }

    public void cancel() {
        feedback.cancel();
        cancelButton.setEnabled(false);
    }

    private void show(PropertyChangeEvent evt) {
        Object value = evt.getNewValue();
        switch (evt.getPropertyName()) {
            case "progressMessage":
                messageLabel.setText((String) value);
                break;
            case "progress":
                progressBar.setValue((Integer) value);
                break;
            case "switchToDeterminate":
                progressBar.setIndeterminate(false);
                progressBar.setMaximum((Integer) value);
                progressBar.setValue(0);
                break;
            case "switchToIndeterminate":
                progressBar.setIndeterminate(true);
                break;
            case "outputMessage":
                Object[] arr = (Object[]) value;
                outputArea.append(arr[0] + ": " + arr[1] + "\n");
                if (arr[2] != null) {
                    outputArea.append("    " + arr[2] + "\n");
                }
                break;
            case "finish":
                progressBar.setIndeterminate(false);
                progressBar.setValue(progressBar.getMaximum());
                cancelButton.setEnabled(false);
                break;
            default:
                break;
        }
    }
}
