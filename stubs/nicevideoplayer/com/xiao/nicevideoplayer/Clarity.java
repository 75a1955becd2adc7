// Stand-in for the video player library com.xiao.nicevideoplayer, which is not served by any
// registry: only the members this app calls.
package com.xiao.nicevideoplayer;

/** One quality of a video: its grade label (e.g. "HD"), a second label p and its address. */
public class Clarity {
    public String grade;
    public String p;
    public String videoUrl;

    public Clarity(String grade, String p, String videoUrl) {
        this.grade = grade;
        this.p = p;
        this.videoUrl = videoUrl;
    }
}
