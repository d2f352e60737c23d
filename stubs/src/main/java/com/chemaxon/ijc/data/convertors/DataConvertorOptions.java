/* Stand-in for the host application's field convertor options: what the module sets before converting values. */
package com.chemaxon.ijc.data.convertors;

public class DataConvertorOptions {

    private boolean decimalAcceptedForInt = true;

    /** Whether an integer field takes a decimal value (rounding it); options of other kinds ignore it. */
    public static void setDecimalAcceptedForInt(Object options, boolean accepted) {
        if (options instanceof DataConvertorOptions o) {
            o.decimalAcceptedForInt = accepted;
        }
    }

    /** True for {@code null} options. */
    public static boolean isDecimalAcceptedForInt(Object options) {
        return !(options instanceof DataConvertorOptions o) || o.decimalAcceptedForInt;
    }

    /** Options of a text convertor: a longer text is cut to {@code truncateTo} characters. */
    public static class Str extends DataConvertorOptions {

        private int truncateTo;
        private String messageToAppend;
        private int doNotAppendIfLessThan;

        public int getTruncateTo() {
            return truncateTo;
        }

        /** 0: no limit. */
        public void setTruncateTo(int truncateTo) {
            this.truncateTo = truncateTo;
        }

        public String getMessageToAppend() {
            return messageToAppend;
        }

        /** Ends a cut text (within the limit), telling that it was cut. */
        public void setMessageToAppend(String messageToAppend) {
            this.messageToAppend = messageToAppend;
        }

        public int getDoNotAppendIfLessThan() {
            return doNotAppendIfLessThan;
        }

        /** No message is appended when the limit is below this. */
        public void setDoNotAppendIfLessThan(int doNotAppendIfLessThan) {
            this.doNotAppendIfLessThan = doNotAppendIfLessThan;
        }
    }

    /** Options of a structure convertor: the format of the structure text and its longest allowed length. */
    public static class MarvinStructConvertorOptions extends DataConvertorOptions {

        private String format;
        private int molTextMaxLength;

        public String getFormat() {
            return format;
        }

        public void setFormat(String format) {
            this.format = format;
        }

        public int getMolTextMaxLength() {
            return molTextMaxLength;
        }

        /** 0: no limit. */
        public void setMolTextMaxLenght(int molTextMaxLength) {
            this.molTextMaxLength = molTextMaxLength;
        }
    }
}
