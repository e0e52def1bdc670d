/*
 * Keeps a monthly count of characters sent to text-to-speech in a properties file under the user's
 * home directory, keyed by year-month, and checks it against a limit of 4,000,000 per month. All
 * state is static and is loaded once when the class is first used; each addCount writes the file
 * back. Separately, getUsedCharactersThisMonth queries the Google Cloud Monitoring API for the
 * request_characters metric since the start of the month and sums the returned points.
 */
package kr.co.galnetra.epub.solution.tts;

import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.monitoring.v3.Monitoring;
import com.google.api.services.monitoring.v3.model.ListTimeSeriesResponse;
import com.google.api.services.monitoring.v3.model.Point;
import com.google.api.services.monitoring.v3.model.TimeSeries;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.Timestamps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Properties;

import kr.co.galnetra.epub.solution.utils.EpubBuildUtil;

public class TtsUsageTracker {	
    private static final String CONFIG_DIR = System.getProperty("user.home") + File.separator + ".gomsbook";
    private static final String COUNTER_FILE = CONFIG_DIR + File.separator + "tts_usage.properties";

    public static final int MAX_MONTHLY_CHAR = 4000000;

    private static Properties props = new Properties();
    /**
     * Captured at class load and changed only by refreshMonth, so a long-running process keeps
     * counting into the old month until that is called.
     */
    private static String currentMonth = YearMonth.now().toString();
    private static int currentCount = 0;

    static {
        load();
    }

    private static void load() {
        File dir = new File(CONFIG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(COUNTER_FILE);
        if (file.exists()) {
            try (FileInputStream fis = new FileInputStream(file)) {
                props.load(fis);
                // Only the current month's entry feeds the counter; a missing key counts as 0.
                // Other months stay in props and are written back unchanged by save.
                String countStr = props.getProperty(currentMonth, "0");
                currentCount = Integer.parseInt(countStr);
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable file or a non-numeric value starts the month at zero.
                currentCount = 0;
            }
        } else {
            currentCount = 0;
        }
    }

    private static void save() {
        props.setProperty(currentMonth, String.valueOf(currentCount));
        try (FileOutputStream fos = new FileOutputStream(COUNTER_FILE)) {
            props.store(fos, "TTS Usage (" + currentMonth + ")");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean canConvert(int newChars) {
        // Example: with 3,999,000 used, a request of 1,000 passes because it reaches the limit
        // exactly, while 1,001 is refused. Nothing is reserved here; the count changes only
        // through addCount.
        return (currentCount + newChars) <= MAX_MONTHLY_CHAR;
    }

    public static void addCount(int chars) {
        currentCount += chars;
        save();
    }

    public static int getUsedChars() {
        return currentCount;
    }

    public static int getRemainingChars() {
        // Becomes negative if addCount has pushed usage past the limit.
        return MAX_MONTHLY_CHAR - currentCount;
    }

    public static String getCurrentMonth() {
        return currentMonth;
    }

    public static void refreshMonth() {
        String newMonth = YearMonth.now().toString();
        if (!newMonth.equals(currentMonth)) {
            currentMonth = newMonth;
            // Saving right after the reset writes a 0 entry for the new month, while the previous
            // month's value stays in the file.
            currentCount = 0;
            save();
        }
    }
    
    
    public static long getUsedCharactersThisMonth() throws Exception {
        String jsonKeyFilePath = EpubBuildUtil.getProjectTtsKeyPath();

        GoogleCredentials credentials;
        try (FileInputStream keyStream = new FileInputStream(jsonKeyFilePath)) {
            credentials = GoogleCredentials
                    .fromStream(keyStream)
                    .createScoped(List.of("https://www.googleapis.com/auth/cloud-platform"));
        }

        Monitoring monitoringService = new Monitoring.Builder(
                GoogleNetHttpTransport.newTrustedTransport(),
                GsonFactory.getDefaultInstance(),
                new HttpCredentialsAdapter(credentials))
                .setApplicationName("GomsBook TTS Usage")
                .build();

        // 현재 달의 1일 00:00 UTC
        Instant start = java.time.YearMonth.now().atDay(1).atStartOfDay().toInstant(ZoneOffset.UTC);
        Instant end = Instant.now();

        Timestamp startTimestamp = com.google.protobuf.Timestamp.newBuilder()
                .setSeconds(start.getEpochSecond())
                .setNanos(start.getNano())
                .build();
        Timestamp endTimestamp = com.google.protobuf.Timestamp.newBuilder()
                .setSeconds(end.getEpochSecond())
                .setNanos(end.getNano())
                .build();

        // 문자로 변환
        String startStr = Timestamps.toString(startTimestamp);
        String endStr = Timestamps.toString(endTimestamp);

        String projectName = "projects/YOUR_PROJECT_ID"; // 자신의 project ID로 교체
        String filter = "metric.type=\"texttospeech.googleapis.com/request_characters\"";

        // The FULL view returns the data points themselves, which the loop below sums.
        Monitoring.Projects.TimeSeries.List request = monitoringService
                .projects()
                .timeSeries()
                .list(projectName)
                .setFilter(filter)
                .setIntervalStartTime(startStr)
                .setIntervalEndTime(endStr)
                .setView("FULL");

        ListTimeSeriesResponse response = request.execute();
        List<TimeSeries> timeSeries = response.getTimeSeries();

        System.out.println("response : "+response.toPrettyString());
        
        long totalUsed = 0;
        if (timeSeries != null) {
            for (TimeSeries ts : timeSeries) {
                // Values from every series that matches the filter are added into one total, so
                // usage split across several series counts together.
                for (Point point : ts.getPoints()) {
                    Long value = point.getValue().getInt64Value();
                    totalUsed += value;
                }
            }
        }

        return totalUsed;
    }
}
