/*
 * Holds a status flag, a message and a new email string, set once by the constructor and exposed
 * only through getters.
 */
package ru.zallalin.androidmobile.models;

public class ChangeEmailModel {
    /**
     * Boxed Boolean that may be null, so callers must check before unboxing.
     */
    private Boolean status;
    private String msg;
    private String emailNew;

    public ChangeEmailModel(Boolean status, String msg, String emailNew) {
        this.status = status;
        this.msg = msg;
        this.emailNew = emailNew;
    }

    public Boolean getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getEmailNew() {
        return emailNew;
    }
}
