/*
 * Tallies three levels of funny rating for one video URL and derives their total and a weighted
 * average score.
 */
package com.telnelor.models;

public class VideoRatingStats {
    private String videoUrl;
    private int funnyCount;
    private int veryFunnyCount;
    private int hilariousCount;
    private int totalRatings;
    private double averageScore;

    /**
     * Leaves every count and score at the Java default of zero and the URL null.
     */
    public VideoRatingStats() {}

    public VideoRatingStats(String videoUrl) {
        this.videoUrl = videoUrl;
        this.funnyCount = 0;
        this.veryFunnyCount = 0;
        this.hilariousCount = 0;
        this.totalRatings = 0;
        this.averageScore = 0.0;
    }

    /**
     * Must be called after the count setters, since the totalRatings and averageScore fields are
     * only refreshed here. Example: 2 funny, 1 very funny, 1 hilarious gives total 4 and average
     * (2 + 2 + 3) / 4 = 1.75.
     */
    public void calculateStats() {
        totalRatings = funnyCount + veryFunnyCount + hilariousCount;
        if (totalRatings > 0) {
            // Weighted average: funny=1, veryFunny=2, hilarious=3
            averageScore = (funnyCount * 1.0 + veryFunnyCount * 2.0 + hilariousCount * 3.0) / totalRatings;
        } else {
            // With no ratings the average is set to 0.0 instead of dividing by zero, which with
            // doubles would give NaN.
            averageScore = 0.0;
        }
    }

    // Getters and setters
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }

    public int getFunnyCount() { return funnyCount; }
    public void setFunnyCount(int funnyCount) { this.funnyCount = funnyCount; }

    public int getVeryFunnyCount() { return veryFunnyCount; }
    public void setVeryFunnyCount(int veryFunnyCount) { this.veryFunnyCount = veryFunnyCount; }

    public int getHilariousCount() { return hilariousCount; }
    public void setHilariousCount(int hilariousCount) { this.hilariousCount = hilariousCount; }

    public int getTotalRatings() { return totalRatings; }
    /**
     * Setting total or average directly bypasses calculateStats, so a later calculateStats call
     * overwrites these values from the counts.
     */
    public void setTotalRatings(int totalRatings) { this.totalRatings = totalRatings; }

    public double getAverageScore() { return averageScore; }
    public void setAverageScore(double averageScore) { this.averageScore = averageScore; }

    /**
     * True as soon as one hilarious rating exists, regardless of the average score.
     */
    public boolean isHilarious() {
        return hilariousCount > 0;
    }
}
