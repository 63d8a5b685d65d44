/*
 * Keeps the outcome of one sync run as a database row: a success flag, the run's message, the
 * exception text and the time it happened. The four-argument constructor fills every field of a
 * new record, and the empty constructor lets ORMLite build instances when it reads rows. The date
 * is always set and is stored as epoch milliseconds.
 */
package com.jalrolia.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

/**
 * Outcome of one background sync run, listed newest first in SyncStatusActivity.
 */
public class SyncStatus extends Model {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Boxed so ORMLite can map it; the table default is false when no value is written.
     */
    @DatabaseField(canBeNull = false, defaultValue = "false")
    private Boolean isSuccess;
    /**
     * The run's message, also on success.
     */
    @DatabaseField
    private String errorMessage;
    @DatabaseField
    private String exceptionMessage;
    /**
     * DATE_LONG keeps the time as a number of milliseconds, so rows order by it numerically.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.DATE_LONG)
    private Date date;

    public SyncStatus() {
    }

    /**
     * The flag arrives as a primitive and is boxed, so a record built here never has a null
     * isSuccess.
     */
    public SyncStatus(boolean isSuccess, String errorMessage, String exceptionMessage, Date date) {
        this.isSuccess = isSuccess;
        this.errorMessage = errorMessage;
        this.exceptionMessage = exceptionMessage;
        this.date = date;
    }

    @Override
    public void converteHtmlEntities() {
    }

    public Boolean getIsSuccess() {
        return isSuccess;
    }

    public void setIsSuccess(Boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public Date getDate() {
        return date;
    }
}
