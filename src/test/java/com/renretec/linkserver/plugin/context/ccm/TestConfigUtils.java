/*
 * Unit tests for ConfigUtils covering three areas: the HTML diff of two configuration texts, the
 * pruning of stored configuration records against a per-type maximum, and the setting and clearing
 * of baseline flags. Each test builds a fresh configurations table with makeConfigs and may flag
 * rows with setBaseline. It then calls ConfigUtils and checks both the returned value and a
 * one-line-per-record rendering from configsToString. Class setup runs once, configuring log4j and
 * reinitialising Lres with the English locale before any test executes.
 */
package com.renretec.linkserver.plugin.context.ccm;

import com.renretec.aggregate.common.data.Data;
import com.renretec.aggregate.common.datatable.DataRecord;
import com.renretec.aggregate.common.datatable.DataTable;

import java.util.Locale;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TestConfigUtils {

  @BeforeClass
  public static void setUpBeforeClass () throws Exception {
    // Attaches a console appender to the root logger, so the error-level section markers written
    // by the tests show up in the output.
    BasicConfigurator.configure();
    Lres.reinit(Locale.ENGLISH);
  }

  /**
   * Lines end in CRLF, but the expected HTML uses bare newlines, so the assertions require the
   * diff output to carry each line break as a plain newline.
   */
  final String oldc1 = "!\r\n" +
      "version 12.4\r\n" +
      "service timestamps debug datetime msec\r\n" +
      "service timestamps log datetime msec\r\n" +
      "!\r\n" +
      "hostname cisco-2600-2\r\n" +
      "!\r\n" +
      "boot-start-marker\r\n" +
      "boot-end-marker\r\n";

  /**
   * Compared with oldc1, this drops the "service timestamps log" line, changes the hostname and
   * appends an "ip name-server" line at the end.
   */
  final String newc1 = "!\r\n" +
      "version 12.4\r\n" +
      "service timestamps debug datetime msec\r\n" +
      "!\r\n" +
      "hostname nexus-7\r\n" +
      "!\r\n" +
      "boot-start-marker\r\n" +
      "boot-end-marker\r\n" +
      "ip name-server 192.168.1.1\r\n";

  @Test
  public void testGetConfigsDiffStringString () {
    // Unchanged text goes in plain spans, removed text in red strike-through spans and inserted
    // text in green bold spans. The boundaries are not line-aligned: the removed span runs from
    // the log line through "hostname cisco-2600-2" without its newline. The added span holds
    // "!\nhostname nexus-7", so the shared newline opens the next unchanged span.
    assertEquals("Wrong diff.",
        "<html>\n" +
        "<body>\n" +
        "<pre><span>!\n" +
        "version 12.4\n" +
        "service timestamps debug datetime msec\n" +
        "</span><span style=\"background:#ffa3a3;text-decoration:line-through;\">service timestamps log datetime msec\n" +
        "!\n" +
        "hostname cisco-2600-2</span><span style=\"background:#65d665;font-weight:bold;\">!\n" +
        "hostname nexus-7</span><span>\n" +
        "!\n" +
        "boot-start-marker\n" +
        "boot-end-marker\n" +
        "</span><span style=\"background:#65d665;font-weight:bold;\">ip name-server 192.168.1.1\n" +
        "</span></pre>\n" +
        "</body>\n" +
        "</html>",
        ConfigUtils.getTextDiff(oldc1, newc1, true)
    );
  }

  @Test
  public void testGetConfigsDiffDataData () {
    // The same two texts are wrapped as Data, and the assertion expects output identical to
    // getTextDiff, so both diff entry points must agree when the third argument is true.
    Data d1 = ConfigUtils.configToData(oldc1);
    Data d2 = ConfigUtils.configToData(newc1);

    assertEquals("Wrong diff.",
        "<html>\n" +
        "<body>\n" +
        "<pre><span>!\n" +
        "version 12.4\n" +
        "service timestamps debug datetime msec\n" +
        "</span><span style=\"background:#ffa3a3;text-decoration:line-through;\">service timestamps log datetime msec\n" +
        "!\n" +
        "hostname cisco-2600-2</span><span style=\"background:#65d665;font-weight:bold;\">!\n" +
        "hostname nexus-7</span><span>\n" +
        "!\n" +
        "boot-start-marker\n" +
        "boot-end-marker\n" +
        "</span><span style=\"background:#65d665;font-weight:bold;\">ip name-server 192.168.1.1\n" +
        "</span></pre>\n" +
        "</body>\n" +
        "</html>",
        ConfigUtils.getConfigsDiff(d1, d2, true)
    );
  }

  @Test
  public void testCleanupConfigurations () {
    Logger.getLogger("testCleanupConfigurations").error("============= START =============");
    // A single settings record caps the stored configurations at 4 for every case in this test.
    DataTable settings = new DataTable(CCMContextPlugin.VFT_CCM_CONFIGURATION_MANAGEMENT);
    DataRecord srec = settings.addRecord();
    srec.setValue("ccmMaxConfigurationsNumber", 4);
    
    DataTable configs = makeConfigs(0,0);
    // An empty table removes nothing and returns 0.
    assertEquals(0L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("", configsToString(configs));

    Logger.getLogger("testCleanupConfigurations").error("============= startup only less max, nothing change");
    configs = makeConfigs(3,0);
    assertEquals(0L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("startup|sLabel0\nstartup|sLabel1\nstartup|sLabel2\n", configsToString(configs));

    Logger.getLogger("testCleanupConfigurations").error("============= startup only equal max, nothing change");
    configs = makeConfigs(4,0);
    assertEquals(0L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("startup|sLabel0\nstartup|sLabel1\nstartup|sLabel2\nstartup|sLabel3\n", configsToString(configs));
    
    Logger.getLogger("testCleanupConfigurations").error("============= startup only more max, last 4 left");
    configs = makeConfigs(5,0);
    // Five startup rows against a cap of 4 drop exactly one row, the earliest inserted (sLabel0),
    // and the return value is that count as a long.
    assertEquals(1L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("startup|sLabel1\nstartup|sLabel2\nstartup|sLabel3\nstartup|sLabel4\n", configsToString(configs));

    Logger.getLogger("testCleanupConfigurations").error("============= mixed equal, less max");
    configs = makeConfigs(1,2);
    assertEquals(0L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("startup|sLabel0\nrunning|rLabel0\nrunning|rLabel1\n", configsToString(configs));
    
    configs = makeConfigs(2,2);
    assertEquals(0L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("startup|sLabel0\nstartup|sLabel1\nrunning|rLabel0\nrunning|rLabel1\n", configsToString(configs));

    Logger.getLogger("testCleanupConfigurations").error("============= mixed equal, equal max");
    configs = makeConfigs(4,4);
    assertEquals(0L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("startup|sLabel0\nstartup|sLabel1\nstartup|sLabel2\nstartup|sLabel3\n"+
    		"running|rLabel0\nrunning|rLabel1\nrunning|rLabel2\nrunning|rLabel3\n", configsToString(configs));
    
    Logger.getLogger("testCleanupConfigurations").error("============= mixed equal, more max");
    configs = makeConfigs(5,5);
    // With 5 startup and 5 running rows the result is 2 removals, one per type. The cap applies to
    // each configurationType separately, not to the total, so 8 rows survive.
    assertEquals(2L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("startup|sLabel1\nstartup|sLabel2\nstartup|sLabel3\nstartup|sLabel4\n"+
        "running|rLabel1\nrunning|rLabel2\nrunning|rLabel3\nrunning|rLabel4\n", configsToString(configs));

    Logger.getLogger("testCleanupConfigurations").error("============= mixed startup less max, running equal max");
    configs = makeConfigs(3,4);
    assertEquals(0L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("startup|sLabel0\nstartup|sLabel1\nstartup|sLabel2\n"+
        "running|rLabel0\nrunning|rLabel1\nrunning|rLabel2\nrunning|rLabel3\n", configsToString(configs));

    Logger.getLogger("testCleanupConfigurations").error("============= mixed startup less max, running more then max");
    configs = makeConfigs(3,7);
    // Startup rows below the cap are untouched, while the 7 running rows lose rLabel0 to rLabel2,
    // which gives the returned count of 3.
    assertEquals(3L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("startup|sLabel0\nstartup|sLabel1\nstartup|sLabel2\n"+
        "running|rLabel3\nrunning|rLabel4\nrunning|rLabel5\nrunning|rLabel6\n", configsToString(configs));
  }

  @Test
  public void testCleanupConfigurationsBaseline () {
    Logger.getLogger("testCleanupConfigurationsBaseline").error("============= START =============");
    DataTable settings = new DataTable(CCMContextPlugin.VFT_CCM_CONFIGURATION_MANAGEMENT);
    DataRecord srec = settings.addRecord();
    srec.setValue("ccmMaxConfigurationsNumber", 4);
    
    DataTable configs = makeConfigs(5, 0);
    // Row 0 is sLabel0, the oldest startup record, which the previous test showed would otherwise
    // be removed first.
    setBaseline(configs, 0, true);
    // With the oldest row flagged as baseline, nothing is removed and all five rows remain, even
    // though the count exceeds the cap.
    assertEquals(0L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("startup|sLabel0\nstartup|sLabel1\nstartup|sLabel2\n"+
        "startup|sLabel3\nstartup|sLabel4\n", configsToString(configs));

    setBaseline( configs, 0, false );
    // Once the flag is cleared, the usual pruning applies again and sLabel0 is removed.
    assertEquals(1L, ConfigUtils.cleanupConfigurations(settings, configs));
    assertEquals("startup|sLabel1\nstartup|sLabel2\nstartup|sLabel3\nstartup|sLabel4\n", configsToString(configs));
  }

  @Test
  public void testMarkBaseline () {
    Logger.getLogger("testMarkBaseline").error("============= START =============");
    // test empty table (do nothing and return false)
    DataTable configs = makeConfigs( 0, 0 );
    // An empty table yields false, because no row changes.
    assertEquals( false, ConfigUtils.markBaseline( configs ));
    // first baseline
    configs = makeConfigs( 1, 1 );
    // The last record of each type gets flagged, and true reports that at least one flag changed.
    assertEquals( true, ConfigUtils.markBaseline( configs ));
    assertEquals( "startup|sLabel0|Y\nrunning|rLabel0|Y\n", configsToString(configs, true) );
    // double run do nothing
    assertEquals( false, ConfigUtils.markBaseline( configs ));
    assertEquals( "startup|sLabel0|Y\nrunning|rLabel0|Y\n", configsToString(configs, true) );
    // reset new baseline
    setBaseline( configs, 0, false );
    assertEquals( "startup|sLabel0|N\nrunning|rLabel0|Y\n", configsToString(configs, true) );
    assertEquals( true, ConfigUtils.markBaseline( configs ));
    assertEquals( "startup|sLabel0|Y\nrunning|rLabel0|Y\n", configsToString(configs, true) );
    // existing baselines stay, the last startup and running records get marked
    configs = makeConfigs( 4, 4 );
    // Indexes follow insertion order: startup rows occupy 0 to 3, so index 1 is sLabel1 and index
    // 4 is rLabel0.
    setBaseline( configs, 1, true );
    setBaseline( configs, 4, true );
    // Existing flags are kept and only sLabel3 and rLabel3 are newly set, which is why true is
    // returned.
    assertEquals( true, ConfigUtils.markBaseline( configs ));
    assertEquals( "startup|sLabel0|N\nstartup|sLabel1|Y\nstartup|sLabel2|N\nstartup|sLabel3|Y\n"+
        "running|rLabel0|Y\nrunning|rLabel1|N\nrunning|rLabel2|N\nrunning|rLabel3|Y\n", configsToString(configs, true) );
  }

  @Test
  public void testClearBaselines () {
    Logger.getLogger("testClearBaselines").error("============= START =============");
    // test empty table (do nothing and return false)
    DataTable configs = makeConfigs( 0, 0 );
    assertEquals( false, ConfigUtils.clearBaselines( configs ));
    // test with no baselines (do nothing and return false)
    configs = makeConfigs( 1, 1 );
    // With no flags set anywhere, clearing changes nothing and returns false.
    assertEquals( false, ConfigUtils.clearBaselines( configs ));
    assertEquals(true, ConfigUtils.markBaseline( configs ));
    assertEquals( "startup|sLabel0|Y\nrunning|rLabel0|Y\n", configsToString(configs, true) );
    // True is returned because at least one flag was reset, and afterwards every row reads N.
    assertEquals( true, ConfigUtils.clearBaselines( configs ));
    assertEquals( "startup|sLabel0|N\nrunning|rLabel0|N\n", configsToString(configs, true) );
    // now set baseline manually
    configs = makeConfigs( 4, 4 );
    setBaseline( configs, 1, true );
    setBaseline( configs, 4, true );
    assertEquals( "startup|sLabel0|N\nstartup|sLabel1|Y\nstartup|sLabel2|N\nstartup|sLabel3|N\n"+
        "running|rLabel0|Y\nrunning|rLabel1|N\nrunning|rLabel2|N\nrunning|rLabel3|N\n", configsToString(configs, true) );
    // All flags are cleared regardless of position or type, including ones set directly rather
    // than through markBaseline.
    assertEquals( true, ConfigUtils.clearBaselines( configs ));
    assertEquals( "startup|sLabel0|N\nstartup|sLabel1|N\nstartup|sLabel2|N\nstartup|sLabel3|N\n"+
        "running|rLabel0|N\nrunning|rLabel1|N\nrunning|rLabel2|N\nrunning|rLabel3|N\n", configsToString(configs, true) );
  }

  /**
   * Renders records without the baseline column, for the cleanup tests.
   */
  private String configsToString (DataTable configs) {
    return configsToString(configs, false);
  }
  
  private String configsToString (DataTable configs, boolean showBaseline) {
    StringBuilder sb = new StringBuilder();
    for (DataRecord rec: configs) {
      // Rows whose baseline was never set render as N in the expected strings, so these tests rely
      // on getBoolean giving false for an unset field.
      String baseline = showBaseline ? (rec.getBoolean("baseline") ? "|Y" : "|N") : "";
      // Each record becomes "type|label" plus an optional flag, one per line, in table order, so
      // the assertions also check which rows survive and their order.
      sb.append(rec.getString("configurationType") + "|" + rec.getString("configurationLabel") + baseline + "\n");
    }
    return sb.toString();
  }
  
  private DataTable makeConfigs (int startupNumber, int runningNumber) {
    // All startup rows are added before the running rows, so running row i sits at index
    // startupNumber + i, and setBaseline indexes depend on this layout.
    DataTable dt = new DataTable(CCMContextPlugin.VFT_CONFIGURATIONS);
    for (int i = 0; i < startupNumber; i++) {
      DataRecord rec = dt.addRecord();
      rec.setValue("configurationType", "startup");
      rec.setValue("configurationLabel", "sLabel" + i);
    }
    for (int i = 0; i < runningNumber; i++) {
      DataRecord rec = dt.addRecord();
      rec.setValue("configurationType", "running");
      rec.setValue("configurationLabel", "rLabel" + i);
    }
    return dt;
  }
  
  private void setBaseline(DataTable configs, int configNumber, boolean baselineFlag) {
    // configNumber is a zero-based position in insertion order across both types, not a per-type
    // index.
    DataRecord rec = configs.getRecord(configNumber);
    rec.setValue("baseline",  baselineFlag);
  }
  
}
