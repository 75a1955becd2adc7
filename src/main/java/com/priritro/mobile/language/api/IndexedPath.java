/*
 * Splits a path that ends in a bracketed number, such as "rs[3]", into the text before the last
 * "[" and a non-negative index, parsing once in the constructor. A path that does not fit this
 * shape keeps itself as the base path and index -1.
 */
package com.priritro.mobile.language.api;

final class IndexedPath {
    private String path = null;
    private String basePath = null;
    private int index = -1;

    public IndexedPath(String path) {
        this.path = path;
        parsePath();
    }

    private void parsePath() {
        if (this.path != null) {
            int noIndex = -1;

            int closeBracket = this.path.lastIndexOf("]");
            int openBracket = this.path.lastIndexOf("[");
            // Both brackets must exist, "[" must not come after "]", and "]" must be the final
            // character, so "a[1].b" stays whole as the base path.
            if (openBracket != -1 && closeBracket != -1 && (openBracket + 1) <= closeBracket && this.path.endsWith("]")) {
                try {
                    String num = this.path.substring(openBracket + 1, this.path.length() - 1);
                    if (num != null) {
                        num = num.trim();
                    }
                    if (num.matches("(|-)[0-9]+")) {
                        // Negative numbers pass the pattern but store -1: "rs[-2]" gives base "rs"
                        // and index -1.
                        index = new Integer(num) >= 0 ? new Integer(num) : noIndex;
                        basePath = this.path.substring(0, openBracket);
                    } else {
                        this.basePath = this.path;
                    }
                } catch (Exception e) {
                    // A digit run too large for int throws here, which leaves basePath null and
                    // index -1.
                    e.printStackTrace();
                }
            } else {
                this.basePath = this.path;
            }
        }
    }

    public String getBasePath() {
        return this.basePath;
    }

    public String getPath() {
        return this.path;
    }

    public int getIndex() {
        return this.index;
    }


}
