/*
 * Parses a dotted three-part version string into integers and compares versions part by part, most
 * significant first.
 */
package ru.zallalin.androidmobile.experiments;

import ru.zallalin.androidmobile.utils.UtilWithoutContext;

public class ExperimentAppVersion {
    String version;
    final private int CODES_COUNT = 3;  // количество сравниваемых xxx[x].yy[y].zz[z]
    int[] versionCodes = new int[CODES_COUNT];

    /**
     * A trailing "_test" is stripped. A null, empty or not exactly three-part string leaves all
     * codes at 0, so "1.2" compares equal to "0.0.0".
     */
    public ExperimentAppVersion(String version) {
        if (version != null && !version.isEmpty()) {
            if (version.endsWith("_test")) {
                version = version.replace("_test", "");
            }
            this.version = version;
            String[] values = this.version.split("\\.");
            if (values.length == CODES_COUNT) {
                for (int i = 0; i < CODES_COUNT; i++) {
                    versionCodes[i] = UtilWithoutContext.tryParse(values[i]);
                }
            }
        }
    }

    // возвращает -1 если меньше, +1 если больше, 0 если совпадают
    int compare(ExperimentAppVersion v) {
        // Compares numerically, so "1.2.10" against "1.10.0" stops at the second part with 2 < 10
        // and returns -1.
        for (int i = 0; i < CODES_COUNT; i++) {
            int code = v.versionCodes[i];
            int currentCode = versionCodes[i];
            if (currentCode < code) {
                return -1;
            }
            if (currentCode > code) {
                return 1;
            }
        }
        return 0;
    }

    // возвращает -1 если меньше, +1 если больше, 0 если совпадают
    public int compare(String version) {
        return compare(new ExperimentAppVersion(version));
    }
}
