/*
 * Callbacks for a community entry row and its action sheet. Every method gets the entry of the
 * row, and a poll option press also gets the option's text.
 */
package com.elnovik.viewadapters.v2;

import com.elnovik.model.SoapboxEntry;

/**
 * Actions on a community entry row (SoapboxPollModel, SoapboxPostModel) and its action sheet.
 */
public interface SoapboxActionListener {

    void onSoapboxEntryPressed(SoapboxEntry entry);

    void onPollOptionPressed(SoapboxEntry entry, String optionText);

    /**
     * up is true for an up vote and false for a down vote.
     */
    void onSoapboxEntryVotePressed(SoapboxEntry entry, boolean up);

    void onSoapboxEntryActionExpand(SoapboxEntry entry);

    void onEntryBlockPressed(SoapboxEntry entry);

    void onEntryDeletePressed(SoapboxEntry entry);

    void onEntryReportPressed(SoapboxEntry entry);

    void onCommentsPressed(SoapboxEntry entry);

    void onEntryEditPressed(SoapboxEntry entry);
}
