/*
 * Builds the daily TPS report. An HTML template is loaded and its {{...}} placeholders are filled
 * from the shared TPSRecorder. The result is written to a file named after today's date, and
 * report files older than the retention period are deleted. The scheduler calls run every 24 hours
 * and the report command calls generateReport directly; both take the same path. The two date
 * formats are created once and reused for the file name, the report date and the generation stamp.
 */
package cn.evvator.syimprovetps.tasks;

import cn.evvator.syimprovetps.SyImproveTPS;
import cn.evvator.syimprovetps.utils.TPSRecorder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.scheduler.BukkitRunnable;

public class DailyReportTask extends BukkitRunnable {

    private final SyImproveTPS plugin;
    private final TPSRecorder tpsRecorder;
    private final SimpleDateFormat dateFormat;
    private final SimpleDateFormat timeFormat;

    public DailyReportTask(SyImproveTPS plugin, TPSRecorder tpsRecorder) {
        this.plugin = plugin;
        this.tpsRecorder = tpsRecorder;
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    @Override
    public void run() {
        generateReport();
    }

    public void generateReport() {
        // An IOException from loading or saving skips the remaining steps, so a failed save also
        // leaves old reports undeleted; the error is only logged.
        try {
            // 加载模板
            String template = loadTemplate();

            // 填充数据
            String report = fillTemplate(template);

            // 保存报告
            saveReport(report);

            // 清理旧报告
            cleanupOldReports();

            plugin.getLogger().info("每日 TPS 报告已生成！");
        } catch (IOException e) {
            plugin.getLogger().severe("生成 TPS 报告失败: " + e.getMessage());
        }
    }

    private String loadTemplate() throws IOException {
        // A template in the plugin's data folder is preferred over the one bundled as a resource.
        File templateFile = new File(plugin.getDataFolder(), "report-template.html");
        if (templateFile.exists()) {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new FileReader(templateFile, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are rejoined with \n, so each line, including the last, ends with \n
                    // regardless of the file's original line endings.
                    sb.append(line).append("\n");
                }
            }
            return sb.toString();
        }

        // 如果文件不存在，从资源中加载
        try (InputStream in = plugin.getResource("report-template.html")) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }

        // Reached when neither a data-folder file nor a bundled resource exists; generateReport
        // catches and logs it.
        throw new IOException("无法加载报告模板");
    }

    private String fillTemplate(String template) {
        String date = dateFormat.format(new Date());
        double avgTps = tpsRecorder.getAverageTPS();
        double yesterdayAvgTps = tpsRecorder.getYesterdayAverageTPS();
        double minTps = tpsRecorder.getMinTPS();
        String minTpsTime = tpsRecorder.getMinTPSTime();
        int lowTpsCount = tpsRecorder.getTodayLowTPSCount();
        int yesterdayLowTpsCount = tpsRecorder.getYesterdayLowTPSCount();
        int peakPlayers = tpsRecorder.getPeakPlayers();
        String peakPlayersTime = tpsRecorder.getPeakPlayersTime();

        // 计算变化率
        double tpsChange = avgTps - yesterdayAvgTps;
        // Example: today 19.50 against yesterday 18.75 gives "+0.75" and class positive; an
        // unchanged average gives "+0.00", also positive.
        String tpsChangeStr = (tpsChange >= 0 ? "+" : "") + String.format("%.2f", tpsChange);
        String tpsChangeClass = tpsChange >= 0 ? "positive" : "negative";

        int lowTpsChange = lowTpsCount - yesterdayLowTpsCount;
        String lowTpsChangeStr = (lowTpsChange >= 0 ? "+" : "") + lowTpsChange;
        // The sign is read the other way here, because fewer low-TPS events is the good outcome.
        // Today 3 against yesterday 5 gives "-2" and positive, and no change also counts as
        // positive.
        String lowTpsChangeClass = lowTpsChange <= 0 ? "positive" : "negative";

        // 生成图表数据
        List<TPSRecorder.TPSRecord> todayRecords = tpsRecorder.getTodayRecords();
        // Locale.ROOT keeps a dot as the decimal separator, giving an array such as [19.85, 20.00]
        // even where the default locale uses commas. The other String.format calls use the default
        // locale.
        String tpsData = todayRecords.stream()
                .map(r -> String.format(Locale.ROOT, "%.2f", r.tps))
                .collect(Collectors.joining(", ", "[", "]"));
        // Each label is a quoted HH:mm string built from the record's millisecond timestamp, for
        // instance ["10:00", "10:01"].
        String tpsLabels = todayRecords.stream()
                .map(r -> "\"" + new SimpleDateFormat("HH:mm").format(new Date(r.timestamp)) + "\"")
                .collect(Collectors.joining(", ", "[", "]"));

        // 如果没有数据，填充默认值
        if (todayRecords.isEmpty()) {
            // A day with no records still gets a flat three-point line at 20.0, so the chart has
            // data to draw.
            tpsData = "[20.0, 20.0, 20.0]";
            tpsLabels = "[\"00:00\", \"12:00\", \"23:59\"]";
        }

        // replace substitutes every occurrence of each placeholder; a placeholder absent from the
        // template is ignored, and any other {{...}} text stays as written.
        return template
                .replace("{{DATE}}", date)
                .replace("{{AVG_TPS}}", String.format("%.2f", avgTps))
                .replace("{{MIN_TPS}}", String.format("%.2f", minTps))
                .replace("{{MIN_TPS_TIME}}", minTpsTime)
                .replace("{{LOW_TPS_COUNT}}", String.valueOf(lowTpsCount))
                .replace("{{LOW_TPS_CHANGE}}", lowTpsChangeStr)
                .replace("{{LOW_TPS_CHANGE_CLASS}}", lowTpsChangeClass)
                .replace("{{TPS_CHANGE}}", tpsChangeStr)
                .replace("{{TPS_CHANGE_CLASS}}", tpsChangeClass)
                .replace("{{PEAK_PLAYERS}}", String.valueOf(peakPlayers))
                .replace("{{PEAK_PLAYERS_TIME}}", peakPlayersTime)
                .replace("{{TPS_DATA}}", tpsData)
                .replace("{{TPS_LABELS}}", tpsLabels)
                .replace("{{GENERATE_TIME}}", timeFormat.format(new Date()));
    }

    private void saveReport(String report) throws IOException {
        String outputDir = plugin.getConfigManager().getString("daily-report.output-dir", "reports");
        File dir = new File(plugin.getDataFolder(), outputDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Reports are one file per calendar day, so a second run on the same day, for example via
        // the report command, overwrites the earlier file.
        String fileName = "tps-report-" + dateFormat.format(new Date()) + ".html";
        File file = new File(dir, fileName);

        try (PrintWriter writer = new PrintWriter(new FileWriter(file, StandardCharsets.UTF_8))) {
            writer.print(report);
        }
    }

    private void cleanupOldReports() {
        int keepDays = plugin.getConfigManager().getInt("daily-report.keep-days", 7);
        String outputDir = plugin.getConfigManager().getString("daily-report.output-dir", "reports");
        File dir = new File(plugin.getDataFolder(), outputDir);

        if (!dir.exists()) {
            return;
        }

        // Age comes from each file's modification time, not the date in its name. With the default
        // 7 days, the cutoff is now minus 604,800,000 ms; the 24L makes the product a long, so
        // large keepDays values don't overflow int.
        long cutoff = System.currentTimeMillis() - (keepDays * 24L * 60 * 60 * 1000);
        // Only files named tps-report-*.html are candidates, so other files in the directory are
        // kept.
        File[] files = dir.listFiles((d, name) -> name.startsWith("tps-report-") && name.endsWith(".html"));

        // listFiles returns null if the path is not a directory or cannot be read.
        if (files != null) {
            for (File file : files) {
                if (file.lastModified() < cutoff) {
                    file.delete();
                }
            }
        }
    }
}
