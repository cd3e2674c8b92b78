/*
 * Holds five values fixed by the constructor and read through getters only: a status flag, a
 * message and new name, gender and birthday strings, all kept as given with no checks or
 * conversion.
 */
package ru.zallalin.androidmobile.models;

public class ChangeAccountModel {
    /**
     * Boxed Boolean, so it can be null, and unboxing getStatus() in a condition then throws
     * NullPointerException.
     */
    private Boolean status;
    private String msg;
    private String nameNew;
    private String genderNew;
    private String birthdayNew;

    public ChangeAccountModel(Boolean status, String msg, String nameNew, String genderNew, String birthdayNew) {
        this.status = status;
        this.msg = msg;
        this.nameNew = nameNew;
        this.genderNew = genderNew;
        this.birthdayNew = birthdayNew;
    }

    public Boolean getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public String getNameNew() {
        return nameNew;
    }

    public String getGenderNew() {
        return genderNew;
    }

    public String getBirthdayNew() {
        return birthdayNew;
    }
}
