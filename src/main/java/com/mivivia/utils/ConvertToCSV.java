package com.mivivia.utils;

import com.mivivia.IPTVBoss;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes rows of values as a CSV file. A value holding a comma, a quote or a line break is quoted,
 * with its quotes doubled.
 */
public class ConvertToCSV {

    public ConvertToCSV(String path, List<String[]> dataLines) {
        try (PrintWriter writer = new PrintWriter(path, StandardCharsets.UTF_8)) {
            for (String[] line : dataLines) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < line.length; i++) {
                    if (i > 0) {
                        row.append(',');
                    }
                    row.append(escape(line[i]));
                }
                writer.println(row);
            }
        } catch (IOException e) {
            IPTVBoss.getErrorHandler().handleError("Error Writing CSV", "There was an error writing " + path, e);
        }
    }

    private String escape(String value) {
        if (value == null) {
            return "";
        }
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"" + value.replace("\"", "\"\"") + "\"";
        }
        return value;
    }
}
