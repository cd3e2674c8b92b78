/*
 * Lists every known screen replacement as an origin screen name paired with the name of the
 * variant screen shown instead.
 */
package ru.zallalin.androidmobile.experiments;

public enum ExperimentWindow {
    MAIN_EXPERIMENT_1("main", "main1"),
    MAIN_EXPERIMENT_2("main", "main2"),
    ONBOARDING_EXPERIMENT_OLD("onboarding", "onboarding_old"),
    ONBOARDING_EXPERIMENT_NEW("onboarding", "onboarding_new"),
    TRIAL_EXPERIMENT_OLD("trial", "trial_old"),
    TRIAL_EXPERIMENT_NEW("trial", "trial_new");

    public String originName;
    public String replaceName;

    ExperimentWindow(String originName, String replaceName) {
        this.originName = originName;
        this.replaceName = replaceName;

    }

    /**
     * Searches linearly by replacement name and returns the first match, or null when none
     * matches; the lookup is case-sensitive.
     */
    public static ExperimentWindow findExperimentWindow(String replaceName) {
        for (ExperimentWindow experimentWindow : ExperimentWindow.values()) {
            if (replaceName.equals(experimentWindow.replaceName)) {
                return experimentWindow;
            }
        }
        return null;
    }
}
