// Stand-in for the server's action user interface: dialogs on the console.
package com.renretec.linkserver.action;

import com.renretec.aggregate.common.datatable.DataTable;
import com.renretec.linkserver.Server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

public class ActionProcessor {
    private final BufferedReader in;
    private final PrintStream out;

    public ActionProcessor(BufferedReader in, PrintStream out) {
        this.in = in;
        this.out = out;
    }

    /**
     * Prints the table with numbered rows, then takes "ROW FIELD=VALUE...", "ok" (returns the
     * table) or "cancel" (returns null). The table is first filled up to its format's minimum.
     */
    public DataTable editData(String title, DataTable table, boolean readOnly, boolean dockable) {
        while (table.getRecordCount() < table.getFormat().getMinRecords()) {
            table.addRecord();
        }
        out.println(title);
        out.print(table);
        out.println(readOnly ? "(ok or cancel)" : "(ROW FIELD=VALUE..., ok or cancel)");
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                List<String> words = Server.split(line);
                if (words.isEmpty()) {
                    continue;
                }
                if (words.get(0).equals("ok")) {
                    return table;
                }
                if (words.get(0).equals("cancel")) {
                    return null;
                }
                try {
                    if (readOnly) {
                        throw new IllegalArgumentException("read-only");
                    }
                    Server.assign(table.getRecord(Integer.parseInt(words.get(0))), words.subList(1, words.size()), true);
                } catch (RuntimeException ex) {
                    out.println("error: " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            out.println("error: " + ex.getMessage());
        }
        return null;
    }

    public void showMessage(String title, String text) {
        out.println(title + ": " + text);
    }
}
