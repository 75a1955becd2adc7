package com.priritro.mobile.language.api;

final class IndexedPath {
    private String path = null;
    private String basePath = null;
    private int index = -1;

    public IndexedPath(String path) {
        this.path = path;
        parsePath();
    }

    /**
     * Splits a trailing "[n]" off the path: "a.b[3]" gives basePath "a.b" and index 3; without a
     * trailing bracket the whole path is the base and index stays -1.
     */
    private void parsePath() {
        if (this.path != null) {
            int flag1 = -1;

            int p1 = this.path.lastIndexOf("]");
            int p2 = this.path.lastIndexOf("[");
            if (p2 != -1 && p1 != -1 && (p2 + 1) <= p1 && this.path.endsWith("]")) {
                try {
                    int len = p2 + 1;
                    String num = this.path.substring(len, this.path.length() - 1);
                    if (num != null) {
                        num = num.trim();
                    }
                    // Empty or non-numeric brackets such as "a[]" or "a[x]" keep the full path as
                    // base.
                    if (num.matches("(|-)[0-9]+")) {
                        // A negative number such as "[-2]" still strips the bracket but yields
                        // index -1.
                        index = new Integer(num) >= 0 ? new Integer(num) : flag1;
                        basePath = this.path.substring(0, p2);
                    } else {
                        this.basePath = this.path;
                    }
                } catch (Exception e) {
                    // A number too large for Integer lands here, leaving basePath null.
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
