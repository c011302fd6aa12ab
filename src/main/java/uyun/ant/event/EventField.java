/*
 * Lists the fixed leading fields of the binary event layout, in order, with their byte widths. A
 * field's start offset is the sum of the widths declared before it.
 */
package uyun.ant.event;

public enum EventField {
    MAGIC_NUMBER(4),
    VERSION(1),
    ID(16),
    HEADER_LEN(2),
    BODY_LEN(4);

    // members
    private final int length;

    //  ---------- interface ------------------------
    EventField(int length) {
        this.length = length;
    }

    public int getFieldLength() {
        return this.length;
    }

    public static int getFieldLength(EventField field) {
        return field.getFieldLength();
    }


    /**
     * ID starts at 4+1=5 and ends at 21; HEADER_LEN spans 21 to 23.
     */
    public static int getFieldStart(EventField field) {
        int address = 0;
        for (EventField ef : EventField.values()) {
            int selfLen = ef.getFieldLength();
            if (ef == field) {
                return address;
            }
            address += selfLen;
        }
        // Reached only for a null field.
        return 0;
    }

    public static int getFieldEnd(EventField field) {
        return getFieldStart(field) + getFieldLength(field);
    }


}
