/*
 * User dashboard summary: a score out of maxScore, tickets, last trip rating, quote text, customer
 * and competition modes, latest badge, trip metrics, two HTML texts and a dashboard note. equals
 * and hashCode both use the same nine fields and leave out the HTML texts and dashboardNote, so
 * two summaries that differ only there are equal. toString prints every field and then the
 * AppServerResponse part.
 */
package com.talvario.drivewell.model.types;

public class UserSummary extends AppServerResponse {
    /**
     * score starts at -1.0f, maxScore at 100 and tickets at 0 unless they are set otherwise.
     */
    public float score = -1.0f;
    public int maxScore = 100;
    public int tickets = 0;
    public int lastTripRating;
    public String getQuoteText;
    public String customerMode;
    public boolean competitionMode;
    public Badge latestBadge;
    public TripMetrics tripMetrics;
    /** html introducing the user to their scoring */
    public String scoreCalculationDescriptionHtml;
    public String qualificationInfoHtml;
    public DashboardNote dashboardNote;

    public boolean isCompetitionMode() {
        return competitionMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserSummary)) return false;
        UserSummary that = (UserSummary) o;

        if (score != that.score) return false;
        if (maxScore != that.maxScore) return false;
        if (tickets != that.tickets) return false;
        if (lastTripRating != that.lastTripRating) return false;
        if (competitionMode != that.competitionMode) return false;
        if (getQuoteText != null ? !getQuoteText.equals(that.getQuoteText) : that.getQuoteText != null)
            return false;
        if (customerMode != null ? !customerMode.equals(that.customerMode) : that.customerMode != null)
            return false;
        if (latestBadge != null ? !latestBadge.equals(that.latestBadge) : that.latestBadge != null)
            return false;
        return tripMetrics != null ? tripMetrics.equals(that.tripMetrics) : that.tripMetrics == null;

    }

    @Override
    public int hashCode() {
        int result = (int)score;
        result = 31 * result + maxScore;
        result = 31 * result + tickets;
        result = 31 * result + lastTripRating;
        result = 31 * result + (getQuoteText != null ? getQuoteText.hashCode() : 0);
        result = 31 * result + (customerMode != null ? customerMode.hashCode() : 0);
        result = 31 * result + (competitionMode ? 1 : 0);
        result = 31 * result + (latestBadge != null ? latestBadge.hashCode() : 0);
        result = 31 * result + (tripMetrics != null ? tripMetrics.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UserSummary{" +
                "score=" + String.format("%.1f", score) +
                ", maxScore=" + maxScore +
                ", tickets=" + tickets +
                ", lastTripRating=" + lastTripRating +
                ", getQuoteText='" + getQuoteText + '\'' +
                ", customerMode='" + customerMode + '\'' +
                ", competitionMode=" + competitionMode +
                ", latestBadge=" + latestBadge +
                ", tripMetrics=" + tripMetrics +
                ", scoreCalculationDescriptionHtml='" + scoreCalculationDescriptionHtml + '\'' +
                ", qualificationInfoHtml='" + qualificationInfoHtml + '\'' +
                ", dashboardNote=" + dashboardNote +
                "} " + super.toString();
    }

    /**
     * Inner class that is not static, so each note is bound to an enclosing UserSummary instance.
     */
    public class DashboardNote {
        public int id;
        public String contents;

        @Override
        public String toString() {
            return "DashboardNote{" +
                    "id=" + id +
                    ", contents='" + contents + '\'' +
                    '}';
        }
    }
}
