package com.torlelin.device.dump;

/**
 * The code locations the Controller names when it searches for elements.
 */
public enum CodeLoc implements CodeLocation {
    CL0009, CL0010, CL0011, CL0012, CL0013, CL0014, CL0015, CL0016, CL0017, CL0018, CL0019, CL0020,
    CL0021, CL0022, CL0028, CL0029, CL0030, CL0031, CL0032, CL0033, CL0034, CL0035, CL0036, CL0037,
    CL0038, CL0039, CL0040, CL0041, CL0042, CL0043, CL0044, CL0045, CL0046, CL0047, CL0048, CL0049,
    CL0050, CL0051, CL0052, CL0053, CL0054, CL0055, CL0056, CL0057, CL0058, CL0059, CL0060, CL0061,
    CL0062, CL0063, CL0064, CL0065, CL0066, CL0067, CL0068, CL0069, CL0070, CL0071, CL0072, CL0073,
    CL0074, CL0075, CL0076, CL0077, CL0078, CL0080, CL0081, CL0122, CL0123, CL0125, CL0127, CL0128,
    CL0129, CL0130, CL0131, CL0135;

    /**
     * A numbered place inside this one, shown as e.g. CL0051.2.
     */
    public CodeLocation minor(int minor) {
        String name = name() + "." + minor;
        return new CodeLocation() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
