/*
 * Renders each Programme as two lines: its start time in the system's zone, then its
 * Base64-decoded title. The cell id marks whether the programme is airing at the moment the cell
 * is updated.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.Programme;
import com.mivivia.utils.Utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ProgrammeCell extends TextFieldListCell<Programme> {

    public ProgrammeCell() {
        super();
    }

    @Override
    public void updateItem(Programme programme, boolean empty) {
        if (programme != null) {
            super.updateItem(programme, empty);
            setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
            // Start and stop timestamps are epoch seconds; they and the current time are all taken
            // in UTC, so the airing check below does not depend on the local zone.
            Instant startTime = Instant.ofEpochSecond(programme.getStart_timestamp());
            LocalDateTime startDateTime = LocalDateTime.ofInstant(startTime, ZoneOffset.UTC);
            Instant stopTime = Instant.ofEpochSecond(programme.getStop_timestamp());
            LocalDateTime stopDateTime = LocalDateTime.ofInstant(stopTime, ZoneOffset.UTC);
            LocalDateTime current = LocalDateTime.now(ZoneOffset.UTC);
            // Only the displayed time is shifted to the system zone; for example, a start at 18:00
            // UTC shows as 20:00 on a system two hours ahead.
            LocalDateTime myTime = startDateTime.atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();

            String displayTime;
            if (IPTVBoss.getConfig().isUse24HourTime()) {
                // Weekday, month and day, then a 24-hour time; the other branch uses a 12-hour
                // time with an AM/PM marker.
                displayTime = myTime.format(DateTimeFormatter.ofPattern("EEE LLL dd - HH:mm"));
            } else {
                displayTime = myTime.format(DateTimeFormatter.ofPattern("EEE LLL dd - hh:mm a"));
            }

            String label = displayTime + "\n" + Utils.decodeBase64(programme.getTitle());

            // Both bounds are strict, so a cell updated exactly at the start or stop second is
            // styled as not airing.
            if (current.isAfter(startDateTime) && current.isBefore(stopDateTime)) {
                setId("enabledcategorytext");
            } else {
                setId("disabledcategorytext");
            }
            setText(label);
        } else {
            super.updateItem(programme, empty);
            // Clears the id so a reused cell does not keep the previous programme's airing style.
            setId(null);
            setText("");
        }
    }
}
