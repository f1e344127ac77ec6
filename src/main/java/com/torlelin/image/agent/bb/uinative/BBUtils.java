package com.torlelin.image.agent.bb.uinative;

import java.util.List;

public class BBUtils {

    /** Adds the field and then its children, depth first, to out. */
    public static void flattenFields(BBField field, List<BBField> out) {
        out.add(field);
        if (field.Fields != null) {
            for (BBField f : field.Fields) {
                flattenFields(f, out);
            }
        }
    }
}
