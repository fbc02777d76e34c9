package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.context.ContextException;
import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

/**
 * Configuration texts: their HTML diffs and renderings, and the upkeep of the stored
 * configurations table (trimming and baselines).
 */
public class ConfigUtils {

    private static final String HTML_START = "<html>\n<body>\n<pre>";
    private static final String HTML_END = "</pre>\n</body>\n</html>";

    private static final String SPAN_EQUAL = "<span>";
    private static final String SPAN_DELETE = "<span style=\"background:#ffa3a3;text-decoration:line-through;\">";
    private static final String SPAN_INSERT = "<span style=\"background:#65d665;font-weight:bold;\">";

    /**
     * Character diff of two texts as HTML, deleted pieces struck through, inserted ones bold;
     * carriage returns are dropped. With semanticCleanup the pieces are merged into readable ones.
     */
    public static String getTextDiff(String oldConfig, String newConfig, boolean semanticCleanup) {
        DiffMatchPatch dmp = new DiffMatchPatch();
        LinkedList<DiffMatchPatch.Diff> diffs = dmp.diffMain(oldConfig.replace("\r", ""), newConfig.replace("\r", ""));
        if (semanticCleanup) {
            dmp.diffCleanupSemantic(diffs);
        }
        StringBuilder sb = new StringBuilder(HTML_START);
        for (DiffMatchPatch.Diff diff : diffs) {
            switch (diff.operation) {
                case DELETE:
                    sb.append(SPAN_DELETE);
                    break;
                case INSERT:
                    sb.append(SPAN_INSERT);
                    break;
                default:
                    sb.append(SPAN_EQUAL);
            }
            sb.append(escape(diff.text)).append("</span>");
        }
        return sb.append(HTML_END).toString();
    }

    public static String getConfigsDiff(Data oldConfig, Data newConfig, boolean semanticCleanup) {
        return getTextDiff(new String(oldConfig.getData()), new String(newConfig.getData()), semanticCleanup);
    }

    public static Data configToData(String config) {
        return new Data(config.getBytes());
    }

    /**
     * The "configuration" field of a read result; a result without one is an error.
     */
    public static Data configToData(DataTable config) throws ContextException {
        if (config == null || config.getRecordCount() == 0 || config.rec().getString("configuration") == null) {
            throw new ContextException(Lres.get().getString("noConfiguration"));
        }
        return configToData(config.rec().getString("configuration"));
    }

    /**
     * The type a read result reports in its own configurationType field, or null.
     */
    public static String getConfigType(DataTable config) {
        if (config == null || config.getRecordCount() == 0 || !config.rec().hasField(CCMContextPlugin.CONFIGURATION_TYPE)) {
            return null;
        }
        return config.rec().getString(CCMContextPlugin.CONFIGURATION_TYPE);
    }

    public static String configToHTMLString(DataTable config) {
        return HTML_START + escape(config.rec().getString("configuration").replace("\r", "")) + HTML_END;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Per configuration type, removes the oldest rows beyond ccmMaxConfigurationsNumber; baseline
     * rows stay and do not count. Returns how many rows were removed.
     */
    public static int cleanupConfigurations(DataTable settings, DataTable configs) {
        int max = settings.rec().getInt(CCMContextPlugin.VF_CCM_MAX_CONFIGURATIONS_NUMBER);
        Map<String, List<DataRecord>> byType = new LinkedHashMap<>();
        for (DataRecord rec : configs) {
            if (!rec.getBoolean(CCMContextPlugin.VF_BASELINE)) {
                byType.computeIfAbsent(rec.getString(CCMContextPlugin.CONFIGURATION_TYPE), type -> new ArrayList<>()).add(rec);
            }
        }
        int removed = 0;
        for (List<DataRecord> rows : byType.values()) {
            for (int i = 0; i < rows.size() - max; i++) {
                configs.getRecords().remove(rows.get(i));
                removed++;
            }
        }
        return removed;
    }

    /**
     * Marks the newest row of each configuration type as a baseline; true when any flag changed.
     */
    public static boolean markBaseline(DataTable configs) {
        Map<String, DataRecord> newest = new LinkedHashMap<>();
        for (DataRecord rec : configs) {
            newest.put(rec.getString(CCMContextPlugin.CONFIGURATION_TYPE), rec);
        }
        boolean changed = false;
        for (DataRecord rec : newest.values()) {
            if (!rec.getBoolean(CCMContextPlugin.VF_BASELINE)) {
                rec.setValue(CCMContextPlugin.VF_BASELINE, true);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Clears every baseline flag; true when any was set.
     */
    public static boolean clearBaselines(DataTable configs) {
        boolean changed = false;
        for (DataRecord rec : configs) {
            if (rec.getBoolean(CCMContextPlugin.VF_BASELINE)) {
                rec.setValue(CCMContextPlugin.VF_BASELINE, false);
                changed = true;
            }
        }
        return changed;
    }
}
