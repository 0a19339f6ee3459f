package com.lanrivo.vwapdemo.client;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Minute-level OHLC tick generator with selectable time ranges
 * Supports four modes:
 * 1. Historical mode: generates ticks for past data with regular intervals
 * 2. Today generation mode: starts historical, then switches to real-time
 * 3. Specific date generation mode: generates continuous data for N days starting from a specific date
 * 4. Custom tickerDataPath: allows specification of any file system path for ticker data
 */
public class RealDataGenerator {

	public static final String DEFAULT_TICKER_DATA = "/Users/sampleuser/voltStuff/tickerData";
    private final String ticker;
    private final List<MinuteData> minuteDataList;
    private int currentMinuteIndex = 0;
    private int currentTickInMinute = 0;
    private List<Integer> currentMinuteVolumes;
    
    /**
     * 60000 / 3600 puts ticks 16 ms apart in whole milliseconds.
     */
    private static final int TICKS_PER_MINUTE = 3600;          // 3600 ticks/min = 60 ticks/sec (real-time)
    /**
     * 60000 / 8 = 7500 ms between ticks.
     */
    private static final int TICKS_PER_MINUTE_HISTORICAL = 8; // 8 ticks/min for historical
    private double lastTickPrice = 0.0;
    private Random priceRandom = ThreadLocalRandom.current();
    private boolean isFirstTickOfMinute = true;
    
    // Time range parameters
    private final int skipDays;
    private final int generateDays;
    private final boolean todayGeneration; // Today-based generation
    private final String tickerDataPath; // Path to ticker data files
    
    // Specific date generation parameters
    private final LocalDate specificDate; // Starting date for generation
    private final int daysToGenerate; // Number of days to generate from specific date
    
    // For today generation mode
    private ZonedDateTime marketOpenToday;
    private ZonedDateTime scriptStartTime;
    private Duration timeShiftOffset;
    /**
     * Once true, next() stamps ticks with the wall clock and advances one data minute per elapsed
     * wall-clock minute.
     */
    private boolean isRealTimeMode = false;

    // -- Looping support fields --
    private int totalLoopCount = 0; // How many times the data has looped
    /**
     * Set once at construction; loop shifts are computed from it.
     */
    private ZonedDateTime baseStartTime; // Base minute from loaded data

    // Real-time tick generation fields
    private ZonedDateTime currentMinuteStartTime;
    private double currentMinuteTotalVolume;
    private double volumeConsumedInCurrentMinute = 0.0;
    private ZonedDateTime lastRealTimeTickTime;

    /**
     * One source or gap-filled minute bar. Filled bars have open = high = low = close and volume
     * 0.
     */
    private static class MinuteData {
        final ZonedDateTime datetime;
        final double priceClose;
        final double high;
        final double low;
        final double open;
        final int volume;

        MinuteData(String datetime, double priceClose, double high, double low, double open, int volume) {
            // The space becomes 'T' so ZonedDateTime.parse accepts the text. It must still carry
            // an offset or zone, or parsing throws DateTimeParseException.
            this.datetime = ZonedDateTime.parse(datetime.replace(" ", "T"));
            this.priceClose = priceClose;
            this.high = high;
            this.low = low;
            this.open = open;
            this.volume = volume;
        }

        // Constructor for adjusted data (for time shifting)
        MinuteData(ZonedDateTime datetime, double priceClose, double high, double low, double open, int volume) {
            this.datetime = datetime;
            this.priceClose = priceClose;
            this.high = high;
            this.low = low;
            this.open = open;
            this.volume = volume;
        }
    }

    // A single generated tick: ticker, price, volume and timestamp
    public static class TickEvent {
        public final String ticker;
        public final double price;
        public final int volume;
        public final ZonedDateTime timestamp;

        TickEvent(String ticker, double price, int volume, ZonedDateTime timestamp) {
            this.ticker = ticker;
            this.price = price;
            this.volume = volume;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return String.format("TickEvent{ticker='%s', price=%.2f, volume=%d, timestamp=%s}",
                ticker, price, volume, timestamp);
        }
    }
    
    /**
     * Constructor with default path
     */
    public RealDataGenerator(String ticker) throws IOException {
        this(ticker, DEFAULT_TICKER_DATA);
    }

    /**
     * Constructor with custom path
     * @param ticker Ticker symbol
     * @param tickerDataPath Path to ticker data files
     */
    public RealDataGenerator(String ticker, String tickerDataPath) throws IOException {
        // Integer.MAX_VALUE days stays within LocalDate's range, so the end bound in
        // filterDataByDateRange admits every later row.
        this(ticker, 0, Integer.MAX_VALUE, false, tickerDataPath, null, 1);
    }

    /**
     * Constructor with custom time ranges
     * @param ticker Ticker symbol
     * @param skipDays Number of days to skip from the beginning of loaded data
     * @param generateDays Number of days to generate ticks for
     */
    public RealDataGenerator(String ticker, int skipDays, int generateDays) throws IOException {
        this(ticker, skipDays, generateDays, false, DEFAULT_TICKER_DATA, null, 1);
    }
    
    /**
     * Constructor with custom time ranges and path
     * @param ticker Ticker symbol  
     * @param skipDays Number of days to skip from the beginning of loaded data
     * @param generateDays Number of days to generate ticks for
     * @param tickerDataPath Path to ticker data files
     */
    public RealDataGenerator(String ticker, int skipDays, int generateDays, String tickerDataPath) throws IOException {
        this(ticker, skipDays, generateDays, false, tickerDataPath, null, 1);
    }
    
    /**
     * Constructor with today generation mode
     * @param ticker Ticker symbol
     * @param skipDays Number of days to skip from the beginning of loaded data
     * @param generateDays Number of days to generate ticks for (historical only)
     * @param todayGeneration If true, switches to real-time mode for "today"
     */
    public RealDataGenerator(String ticker, int skipDays, int generateDays, boolean todayGeneration) throws IOException {
        this(ticker, skipDays, generateDays, todayGeneration, DEFAULT_TICKER_DATA, null, 1);
    }
    
    /**
     * Constructor with today generation mode and custom path
     * @param ticker Ticker symbol
     * @param skipDays Number of days to skip from the beginning of loaded data
     * @param generateDays Number of days to generate ticks for (historical only)
     * @param todayGeneration If true, switches to real-time mode for "today"
     * @param tickerDataPath Path to ticker data files
     */
    public RealDataGenerator(String ticker, int skipDays, int generateDays, boolean todayGeneration, String tickerDataPath) throws IOException {
        this(ticker, skipDays, generateDays, todayGeneration, tickerDataPath, null, 1);
    }
    
    /**
     * Constructor with specific date generation mode and custom path
     * @param ticker Ticker symbol
     * @param tickerDataPath Path to ticker data files
     * @param specificDate Starting date for data generation
     * @param daysToGenerate Number of days to generate starting from specificDate
     */
    public RealDataGenerator(String ticker, String tickerDataPath, LocalDate specificDate, int daysToGenerate) throws IOException {
        // daysToGenerate is passed as generateDays as well, with skipDays 0; specific-date loading
        // reads only daysToGenerate.
        this(ticker, 0, daysToGenerate, false, tickerDataPath, specificDate, daysToGenerate);
    }
    
    /**
     * Constructor that handles all modes
     */
    public RealDataGenerator(String ticker, int skipDays, int generateDays, boolean todayGeneration, 
                             String tickerDataPath, LocalDate specificDate, int daysToGenerate) throws IOException {
        this.ticker = ticker;
        this.skipDays = skipDays;
        this.generateDays = generateDays;
        this.todayGeneration = todayGeneration;
        this.tickerDataPath = tickerDataPath != null ? tickerDataPath : DEFAULT_TICKER_DATA;
        this.specificDate = specificDate;
        this.daysToGenerate = daysToGenerate;
        this.minuteDataList = new ArrayList<>();

        // Initialize different modes
        if (todayGeneration && specificDate == null) {
            initializeTodayGeneration();
        } else if (specificDate != null) {
            initializeSpecificDateGeneration();
        }
        
        loadData(ticker);
        // With no usable rows, minuteDataList stays empty: hasNext() returns false and next()
        // throws IllegalStateException.
        if (!minuteDataList.isEmpty()) {
            generateVolumeDistribution();
            // Captured after shifting and gap filling, and never changed afterwards;
            // resetToBeginning anchors every loop to it.
            baseStartTime = minuteDataList.get(0).datetime;
        }
    }
    
    /**
     * Initialize today generation mode
     */
    private void initializeTodayGeneration() {
        // Set market open time to 7:30 AM today in the system default zone
        marketOpenToday = ZonedDateTime.now().toLocalDate()
                .atTime(7, 30)
                .atZone(ZoneId.systemDefault());
        
        // Record when the script is starting (now)
        scriptStartTime = ZonedDateTime.now();
        
        System.out.println("Today generation mode enabled:");
        System.out.println("  Market open today: " + marketOpenToday);
        System.out.println("  Script start time: " + scriptStartTime);
    }
    
    /**
     * Initialize specific date generation mode
     */
    private void initializeSpecificDateGeneration() {
        // Set the starting date - we use market open time for that day
        marketOpenToday = specificDate.atTime(7, 30).atZone(ZoneId.systemDefault());
        scriptStartTime = marketOpenToday; // For tick progression
        
        System.out.println("Specific date generation mode enabled:");
        System.out.println("  Target date: " + specificDate);
        System.out.println("  Market open on target date: " + marketOpenToday);
        System.out.println("  Days to generate: " + daysToGenerate);
    }

    private void loadData(String ticker) throws IOException {
        // The file name is the data path, the ticker and a fixed suffix. A missing file surfaces
        // as an IOException from the constructor.
        String filename = String.format("%s/%s_20250515", tickerDataPath, ticker);
        List<MinuteData> allData = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
            // Skip header lines
            for (int i = 0; i < 4; i++) {
                reader.readLine();
            }

            String line;
            while ((line = reader.readLine()) != null) {
                // This is a plain comma split, so quoted fields and embedded commas are not
                // handled. Column order is datetime, close, high, low, open, volume.
                String[] parts = line.split(",");
                // Rows with fewer than six fields are skipped silently. A non-numeric field throws
                // NumberFormatException, which is not an IOException and escapes the constructor
                // and the map builders.
                if (parts.length >= 6) {
                    // Parse volume as integer
                    int volume = Integer.parseInt(parts[5].trim());
                    // Zero and negative volumes are dropped here, so every volume-0 minute later
                    // on is a fill-in.
                    if (volume > 0) { // Filter out empty ticks
                        allData.add(new MinuteData(
                            parts[0].trim(),
                            Double.parseDouble(parts[1].trim()),
                            Double.parseDouble(parts[2].trim()),
                            Double.parseDouble(parts[3].trim()),
                            Double.parseDouble(parts[4].trim()),
                            volume
                        ));
                    }
                }
            }
        }

        // Handle different data filtering modes
        if (todayGeneration && specificDate == null) {
            adjustDataForTodayGeneration(allData);
        } else if (specificDate != null) {
            adjustDataForSpecificDateGeneration(allData);
        } else {
            filterDataByDateRange(allData);
        }
    }
    
    /**
     * Adjust data for today generation mode
     */
    private void adjustDataForTodayGeneration(List<MinuteData> allData) {
        if (allData.isEmpty()) {
            return;
        }
        
        // Sort all data by datetime
        allData.sort(Comparator.comparing(md -> md.datetime));
        
        // Get the starting day from the data (skip the specified number of days)
        LocalDate startDate = allData.get(0).datetime.toLocalDate();
        // These are calendar days, not trading days, so a skip landing on a weekend or a day
        // absent from the file loads nothing. Dates come from each row's own offset.
        LocalDate targetDate = startDate.plusDays(skipDays);
        
        // Filter data for the target day only
        List<MinuteData> oneDayData = allData.stream()
            .filter(data -> data.datetime.toLocalDate().equals(targetDate))
            .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
        
        // Returning here leaves minuteDataList empty.
        if (oneDayData.isEmpty()) {
            System.out.println("No data found for target date: " + targetDate);
            return;
        }
        
        // Calculate time shift to map the historical day to "today"
        ZonedDateTime originalStart = oneDayData.get(0).datetime;
        // Maps the day's first bar to 7:30 today; every bar keeps its distance from that first
        // bar.
        timeShiftOffset = Duration.between(originalStart, marketOpenToday);
        
        // Create shifted data points
        for (MinuteData original : oneDayData) {
            ZonedDateTime shiftedTime = original.datetime.plus(timeShiftOffset);
            MinuteData shiftedData = new MinuteData(
                shiftedTime,
                original.priceClose,
                original.high,
                original.low,
                original.open,
                original.volume
            );
            minuteDataList.add(shiftedData);
        }
        
        // Fill missing minutes within the shifted day
        fillMissingMinutesToday();
        
        System.out.println(String.format("Today generation: Shifted %d minutes from %s to start at %s",
                minuteDataList.size(), originalStart, marketOpenToday));
    }
    
    /**
     * Adjust data for specific date generation mode
     */
    private void adjustDataForSpecificDateGeneration(List<MinuteData> allData) {
        if (allData.isEmpty()) {
            return;
        }
        
        // Sort all data by datetime
        allData.sort(Comparator.comparing(md -> md.datetime));
        
        // Find the range of available data
        LocalDate firstDataDate = allData.get(0).datetime.toLocalDate();
        LocalDate lastDataDate = allData.get(allData.size() - 1).datetime.toLocalDate();
        
        System.out.println(String.format("Available data range: %s to %s", firstDataDate, lastDataDate));
        
        // Create list to hold all generated data
        List<MinuteData> targetData = new ArrayList<>();
        
        // Find corresponding data for each day we want to generate
        Map<LocalDate, List<MinuteData>> dataByDate = new HashMap<>();
        for (MinuteData data : allData) {
            LocalDate date = data.datetime.toLocalDate();
            // Grouping uses the date in each row's own offset.
            dataByDate.computeIfAbsent(date, k -> new ArrayList<>()).add(data);
        }
        
        // Sort dates and try to find data for our target dates
        List<LocalDate> availableDates = new ArrayList<>(dataByDate.keySet());
        availableDates.sort(LocalDate::compareTo);
        
        System.out.println(String.format("Found data for %d unique dates", availableDates.size()));
        
        // Source days are picked by position, not by matching the calendar date. Target day k uses
        // the k-th available date, cycling with the modulo. With 3 source dates and 5 days, the
        // sources are dates 0, 1, 2, 0, 1.
        for (int dayOffset = 0; dayOffset < daysToGenerate; dayOffset++) {
            LocalDate targetDate = specificDate.plusDays(dayOffset);
            
            // Pick the source date by day offset
            LocalDate sourceDate;
            if (dayOffset < availableDates.size()) {
                sourceDate = availableDates.get(dayOffset);
            } else {
                // If we run out of source dates, cycle back through the available ones
                sourceDate = availableDates.get(dayOffset % availableDates.size());
            }
            
            List<MinuteData> sourceDayData = dataByDate.get(sourceDate);
            if (sourceDayData != null && !sourceDayData.isEmpty()) {
                // Sort the source data to get the actual starting time
                sourceDayData.sort(Comparator.comparing(md -> md.datetime));
                ZonedDateTime actualSourceStart = sourceDayData.get(0).datetime;
                
                // Calculate where we want this day to start in our target timeline
                ZonedDateTime targetStart = targetDate.atTime(7, 30).atZone(ZoneId.systemDefault());
                
                System.out.println(String.format("Source data starts at: %s, target should start at: %s", 
                                                 actualSourceStart, targetStart));
                
                // Map each minute from the source day to preserve intra-day timing
                for (MinuteData original : sourceDayData) {
                    // Calculate how far into the original day this minute is
                    Duration timeFromSourceStart = Duration.between(actualSourceStart, original.datetime);
                    
                    // Apply the same time offset to our target timeline
                    ZonedDateTime shiftedTime = targetStart.plus(timeFromSourceStart);
                    
                    MinuteData shiftedData = new MinuteData(
                        shiftedTime,
                        original.priceClose,
                        original.high,
                        original.low,
                        original.open,
                        original.volume
                    );
                    targetData.add(shiftedData);
                }
            } else {
                System.out.println(String.format("No source data available for target date %s (would use %s)", 
                                                 targetDate, sourceDate));
            }
        }
        
        // Reached when the loop mapped nothing, for example when daysToGenerate is zero or less.
        // The first available day is then mapped onto specificDate.
        if (targetData.isEmpty() && !availableDates.isEmpty()) {
            // If we couldn't map data properly, fall back to simpler approach
            LocalDate fallbackSourceDate = availableDates.get(0);
            List<MinuteData> fallbackData = dataByDate.get(fallbackSourceDate);
            if (fallbackData != null && !fallbackData.isEmpty()) {
                fallbackData.sort(Comparator.comparing(md -> md.datetime));
                ZonedDateTime actualFallbackStart = fallbackData.get(0).datetime;
                ZonedDateTime targetStart = specificDate.atTime(7, 30).atZone(ZoneId.systemDefault());
                
                System.out.println(String.format("Fallback source starts at: %s, target should start at: %s", 
                                                 actualFallbackStart, targetStart));
                
                for (MinuteData original : fallbackData) {
                    Duration timeFromFallbackStart = Duration.between(actualFallbackStart, original.datetime);
                    ZonedDateTime shiftedTime = targetStart.plus(timeFromFallbackStart);
                    MinuteData shiftedData = new MinuteData(
                        shiftedTime,
                        original.priceClose,
                        original.high,
                        original.low,
                        original.open,
                        original.volume
                    );
                    targetData.add(shiftedData);
                }
                
                System.out.println(String.format("Used fallback: mapped %d minutes from %s to start at %s", 
                                                 fallbackData.size(), fallbackSourceDate, specificDate));
            }
        }
        
        minuteDataList.addAll(targetData);
        
        // Fill missing minutes to ensure continuous data
        fillMissingMinutesForSpecificDate();
        
        System.out.println(String.format("Specific date generation: Generated %d total minutes for %d days starting from %s",
                minuteDataList.size(), daysToGenerate, specificDate));
        
        if (!minuteDataList.isEmpty()) {
            System.out.println(String.format("Data time range: %s to %s",
                    minuteDataList.get(0).datetime, 
                    minuteDataList.get(minuteDataList.size() - 1).datetime));
        }
    }
    
    /**
     * Fill missing minutes within the day for today generation mode
     */
    private void fillMissingMinutesToday() {
        if (minuteDataList.isEmpty()) return;
        
        // Copying and then clearing lets the list be rebuilt in place.
        List<MinuteData> originalShifted = new ArrayList<>(minuteDataList);
        minuteDataList.clear();
        
        // Add the first data point
        minuteDataList.add(originalShifted.get(0));
        
        MinuteData previousMinute = originalShifted.get(0);
        ZonedDateTime expectedNextTime = getNextTradingMinute(previousMinute.datetime);
        
        for (int originalDataIndex = 1; originalDataIndex < originalShifted.size(); originalDataIndex++) {
            MinuteData currentOriginalData = originalShifted.get(originalDataIndex);
            
            // Fill any missing minutes between previous and current data point (stops at end of trading day)
            while (expectedNextTime != null && expectedNextTime.isBefore(currentOriginalData.datetime)) {
                // Only weekday in-session minutes are filled. Each filler is a flat bar at the
                // previous close with volume 0.
                if (isInTradingHours(expectedNextTime)) {
                    MinuteData filledMinute = new MinuteData(
                        expectedNextTime,
                        previousMinute.priceClose,
                        previousMinute.priceClose,
                        previousMinute.priceClose,
                        previousMinute.priceClose,
                        0
                    );
                    minuteDataList.add(filledMinute);
                }
                // In today mode this becomes null at 16:00, which ends filling for the day.
                expectedNextTime = getNextTradingMinute(expectedNextTime);
            }
            
            // Add the original data point
            minuteDataList.add(currentOriginalData);
            previousMinute = currentOriginalData;
            expectedNextTime = getNextTradingMinute(currentOriginalData.datetime);
        }
    }
    
    /**
     * Fill missing minutes for specific date generation mode
     */
    private void fillMissingMinutesForSpecificDate() {
        if (minuteDataList.isEmpty()) return;
        
        // The copy is sorted because the isBefore gap test needs ascending times. Duplicate
        // minutes are both kept.
        List<MinuteData> originalData = new ArrayList<>(minuteDataList);
        minuteDataList.clear();
        
        // Sort by time to ensure proper order
        originalData.sort(Comparator.comparing(md -> md.datetime));
        
        // Add the first data point
        minuteDataList.add(originalData.get(0));
        
        MinuteData previousMinute = originalData.get(0);
        ZonedDateTime expectedNextTime = getNextTradingMinute(previousMinute.datetime);
        
        for (int originalDataIndex = 1; originalDataIndex < originalData.size(); originalDataIndex++) {
            MinuteData currentOriginalData = originalData.get(originalDataIndex);
            
            // Fill any missing minutes between previous and current data point
            while (expectedNextTime != null && expectedNextTime.isBefore(currentOriginalData.datetime)) {
                if (isInTradingHours(expectedNextTime)) {
                    MinuteData filledMinute = new MinuteData(
                        expectedNextTime,
                        previousMinute.priceClose,
                        previousMinute.priceClose,
                        previousMinute.priceClose,
                        previousMinute.priceClose,
                        0
                    );
                    minuteDataList.add(filledMinute);
                }
                expectedNextTime = getNextTradingMinute(expectedNextTime);
            }
            
            // Add the original data point
            minuteDataList.add(currentOriginalData);
            previousMinute = currentOriginalData;
            expectedNextTime = getNextTradingMinute(currentOriginalData.datetime);
        }
    }
    
    /**
     * Date range filtering for historical mode
     */
    private void filterDataByDateRange(List<MinuteData> allData) {
        if (allData.isEmpty()) {
            return;
        }
        
        // Sort all data by datetime to ensure chronological order
        allData.sort(Comparator.comparing(md -> md.datetime));
        
        // Find the date range
        LocalDate startDate = allData.get(0).datetime.toLocalDate();
        LocalDate actualStartDate = startDate.plusDays(skipDays);
        // endDate is exclusive: first date D, skip 2, generate 3 keeps D+2 through D+4.
        LocalDate endDate = actualStartDate.plusDays(generateDays);
        
        // Filter data within the specified range
        List<MinuteData> rangeFiltered = new ArrayList<>();
        for (MinuteData data : allData) {
            LocalDate dataDate = data.datetime.toLocalDate();
            if (!dataDate.isBefore(actualStartDate) && dataDate.isBefore(endDate)) {
                rangeFiltered.add(data);
            }
        }
        
        // Fill missing minutes
        fillMissingMinutes(rangeFiltered);
        
        System.out.println(String.format("Ticker %s: Loaded %d minutes of data from %s to %s (skipped %d days, generating %d days, filled %d missing minutes)", 
                ticker, 
                minuteDataList.size(),
                actualStartDate, 
                endDate.minusDays(1),
                skipDays,
                Math.min(generateDays, minuteDataList.size() > 0 ? 
                    (int) ChronoUnit.DAYS.between(actualStartDate, minuteDataList.get(minuteDataList.size()-1).datetime.toLocalDate()) + 1 : 0),
                minuteDataList.size() - rangeFiltered.size()));
    }
    
    /**
     * Helper method to fill missing minutes for historical mode
     */
    private void fillMissingMinutes(List<MinuteData> rangeFiltered) {
        // An empty range leaves minuteDataList empty.
        if (rangeFiltered.isEmpty()) {
            return;
        }
        
        minuteDataList.clear();
        
        // Add the first data point
        minuteDataList.add(rangeFiltered.get(0));
        
        MinuteData previousMinute = rangeFiltered.get(0);
        ZonedDateTime expectedNextTime = getNextTradingMinute(previousMinute.datetime);
        
        for (int originalDataIndex = 1; originalDataIndex < rangeFiltered.size(); originalDataIndex++) {
            MinuteData currentOriginalData = rangeFiltered.get(originalDataIndex);
            
            // Fill any missing minutes between previous and current data point
            while (expectedNextTime != null && expectedNextTime.isBefore(currentOriginalData.datetime)) {
                if (isInTradingHours(expectedNextTime)) {
                    MinuteData filledMinute = new MinuteData(
                        expectedNextTime,
                        previousMinute.priceClose,
                        previousMinute.priceClose,
                        previousMinute.priceClose,
                        previousMinute.priceClose,
                        0
                    );
                    minuteDataList.add(filledMinute);
                }
                expectedNextTime = getNextTradingMinute(expectedNextTime);
            }
            
            // Add the original data point
            minuteDataList.add(currentOriginalData);
            previousMinute = currentOriginalData;
            expectedNextTime = getNextTradingMinute(currentOriginalData.datetime);
        }
    }

    /**
     * The session runs from 7:30 through 15:59 inclusive, Monday to Friday, in the system zone.
     * There is no holiday check.
     */
    private boolean isInTradingHours(ZonedDateTime time) {
        // Convert to local time zone for trading hours check
        ZonedDateTime localTime = time.withZoneSameInstant(ZoneId.systemDefault());
        int hour = localTime.getHour();
        int minute = localTime.getMinute();
        
        // Trading hours: 7:30 AM to 4:00 PM local time
        if (hour < 7 || (hour == 7 && minute < 30)) return false;
        if (hour >= 16) return false;
        
        // Only weekdays
        int dayOfWeek = localTime.getDayOfWeek().getValue();
        return dayOfWeek >= 1 && dayOfWeek <= 5;
    }

    /**
     * Returns the following minute, or, when that falls outside the session, the next weekday's
     * 7:30 in the caller's zone. Friday 15:59 becomes Monday 7:30. A minute before 7:30 also jumps
     * to the next weekday's 7:30, not the same day's.
     */
    private ZonedDateTime getNextTradingMinute(ZonedDateTime currentTime) {
        ZonedDateTime nextMinute = currentTime.plusMinutes(1);
        
        if (!isInTradingHours(nextMinute)) {
            // For today generation mode, don't roll to next day
            if (todayGeneration) {
                // Today mode never rolls over to another day; the fill loops treat null as the end
                // of data.
                return null; // No more minutes
            }
            
            // Move to next trading day 7:30 AM (in local time)
            ZonedDateTime nextDay = nextMinute.withZoneSameInstant(ZoneId.systemDefault()).toLocalDate()
                    .plusDays(1)
                    .atStartOfDay(ZoneId.systemDefault());  // Use atStartOfDay with the zone
            
            // Skip to next weekday
            while (nextDay.getDayOfWeek().getValue() > 5) {
                nextDay = nextDay.plusDays(1);
            }
            
            // Set to 7:30 AM in local time
            nextDay = nextDay.withZoneSameInstant(ZoneId.systemDefault())
                    .withHour(7)
                    .withMinute(30)
                    .withSecond(0)
                    .withNano(0);
            
            // Convert back to the original zone
            return nextDay.withZoneSameInstant(currentTime.getZone());
        }
        
        return nextMinute;
    }

    private double generateRealisticTickPrice(MinuteData currentMinute, int currentTick, int totalTicks) {
        // Calculate progress through the minute (0.0 to 1.0)
        double progressThroughMinute = (double) currentTick / (totalTicks - 1);

        // For first tick, start at opening price
        if (currentTick == 0) {
            // Seeding lastTickPrice here makes the rest of the minute walk from the open.
            lastTickPrice = currentMinute.open;
            return currentMinute.open;
        }

        // Use the high/low range from the original data for bounds
        double originalRange = Math.max(currentMinute.high - currentMinute.low, 0.01);
        double midPrice = (currentMinute.high + currentMinute.low) / 2.0;

        // Volatility derived from an expanded version of the minute's range
        double expansionFactor = 1.8; // 1.8x the original range allowed
        // Example: high 101 and low 100 give range 1 and base volatility 1 × 0.15 × 1.8 = 0.27,
        // doubled to 0.54 in the open/close windows. A flat minute uses the 0.01 range floor.
        double baseVolatility = originalRange * 0.15 * expansionFactor; // 15% of expanded range
        
        // Time-of-day volatility patterns (markets are more active at open/close)
        ZonedDateTime tickTime = currentMinute.datetime;
        int hour = tickTime.getHour();
        int minute = tickTime.getMinute();
        
        // Increase volatility multiplier for market open/close times
        double volatilityMultiplier = 1.0;
        // The hour comes from the minute's timestamp in its own zone, not converted as in
        // isInTradingHours. 9:00–9:44 and 15:00 onward get 2.0, 11:00–14:59 gets 0.6, and all
        // other times get 1.0.
        if ((hour == 9 && minute < 45) || (hour >= 15)) {  // Before 9:45 in the 9 o'clock hour, and from 15:00 on
            volatilityMultiplier = 2.0;  // 2x volatility during active periods
        } else if (hour >= 11 && hour <= 14) {  // Midday lull
            volatilityMultiplier = 0.6;  // 60% volatility during quiet periods
        }
        
        baseVolatility *= volatilityMultiplier;

        // Create a softer target that moves more naturally with market dynamics
        // Balance between technical target and market momentum
        double looseTarget = currentMinute.open + (currentMinute.priceClose - currentMinute.open) * progressThroughMinute;
        
        // Add some market noise to the target to avoid mechanical movement
        double targetNoise = priceRandom.nextGaussian() * (originalRange * 0.2); // 20% range noise
        // Noise is 20% of the range per tick, so the target itself wanders around the
        // open-to-close line.
        looseTarget += targetNoise;

        // Generate realistic price movement with the following components:
        
        // 1. Random walk scaled by volatility
        double randomWalk = priceRandom.nextGaussian() * baseVolatility;
        
        // 2. Add momentum component - tends to continue in the recent direction
        double momentum = 0.4; // 40% momentum factor
        // Momentum is the displacement from the open, not the last step; tick 1 has none.
        double previousMovement = (currentTick > 1) ? (lastTickPrice - currentMinute.open) * 0.15 : 0;
        
        // 3. Mean reversion toward the middle of the minute's high/low range
        double meanReversionStrength = 0.1;
        double distanceFromMid = lastTickPrice - midPrice;
        double meanReversionPull = -distanceFromMid * meanReversionStrength;
        
        // 4. Loose target tracking - gentle nudge toward where we should be, but not too tight
        double trendStrength = 0.20;
        double trendPull = (looseTarget - lastTickPrice) * trendStrength;
        
        // Combine all components
        double priceChange = (randomWalk * 0.5) +              // Random walk
                            (previousMovement * momentum) +     // Momentum
                            meanReversionPull +                 // Mean reversion
                            trendPull;                         // Loose trend
        
        // Apply the change
        double proposedPrice = lastTickPrice + priceChange;
        
        // Soft bounds - allow deviation from original OHLC bounds for realistic volatility
        double maxDeviation = originalRange * 2.5;
        // Example: high 101, low 100, close 100.5 and range 1 give bounds of 97.5 to 103.5.
        double upperBound = Math.max(currentMinute.high, currentMinute.priceClose) + maxDeviation;
        double lowerBound = Math.min(currentMinute.low, currentMinute.priceClose) - maxDeviation;
        
        // Ensure price stays within expanded bounds while maintaining reasonable movement
        proposedPrice = Math.max(lowerBound, Math.min(upperBound, proposedPrice));
        
        // Safety check - price must be positive
        proposedPrice = Math.max(proposedPrice, 0.01);

        // Add occasional "price spikes" for more realistic market behavior
        if (priceRandom.nextDouble() < 0.08) { // 8% chance of spike
            double spikeDirection = (priceRandom.nextDouble() < 0.5) ? 1 : -1;
            double spikeSize = originalRange * (0.3 + priceRandom.nextDouble() * 0.7); // 0.3x to 1.0x range spike
            // A spike moves 0.3 to 1.0 of the minute's range and is clamped to the same bounds
            // again.
            proposedPrice += spikeDirection * spikeSize;
            
            // Apply bounds again after spike
            proposedPrice = Math.max(lowerBound, Math.min(upperBound, proposedPrice));
            proposedPrice = Math.max(proposedPrice, 0.01); // Safety check
        }

        lastTickPrice = proposedPrice;
        return proposedPrice;
    }

    // Initialize real-time tick generation for the current minute
    private void initializeRealTimeMode(MinuteData currentMinute) {
        if (!isRealTimeMode) {
            isRealTimeMode = true;
            // Start at the current wall-clock minute boundary
            currentMinuteStartTime = ZonedDateTime.now().withSecond(0).withNano(0);
            // Real-time volume is spread over wall-clock time by calculateRealTimeVolume, not
            // taken from currentMinuteVolumes.
            currentMinuteTotalVolume = currentMinute.volume; // Zero for gap-filled minutes
            volumeConsumedInCurrentMinute = 0.0;
            lastRealTimeTickTime = ZonedDateTime.now();
            System.out.println("Switching to real-time mode at: " + currentMinute.datetime);
            System.out.println("Real-time mode initialized with volume: " + currentMinuteTotalVolume);
            System.out.println("Real-time minute start time: " + currentMinuteStartTime);
        } else {
            // Moving to the next minute - reset for new minute
            ZonedDateTime now = ZonedDateTime.now();
            currentMinuteStartTime = now.withSecond(0).withNano(0);
            currentMinuteTotalVolume = currentMinute.volume; // Zero for gap-filled minutes
            volumeConsumedInCurrentMinute = 0.0;
            lastRealTimeTickTime = now;
            System.out.println("Advanced to next minute in real-time mode: " + currentMinuteStartTime);
            System.out.println("New minute volume: " + currentMinuteTotalVolume);
        }
    }

    // Calculate current tick volume based on real time elapsed
    private int calculateRealTimeVolume() {
        ZonedDateTime now = ZonedDateTime.now();
        Duration elapsedInMinute = Duration.between(currentMinuteStartTime, now);
        
        long elapsedSeconds = elapsedInMinute.getSeconds();
        // More than 120 s means next() was not called for over two minutes; the value is logged
        // and then clamped below.
        if (elapsedSeconds > 120) { // More than 2 minutes elapsed - something is wrong
            System.err.println("WARNING: Elapsed seconds in minute is " + elapsedSeconds + 
                              ", currentMinuteStartTime: " + currentMinuteStartTime + 
                              ", now: " + now);
        }
        
        // Ensure we don't get negative progress
        elapsedSeconds = Math.max(0, Math.min(elapsedSeconds, 60)); // Clamp between 0 and 60 seconds
        double minuteProgress = elapsedSeconds / 60.0;
        
        // Gap-filled minutes carry volume 0 and produce zero-volume ticks for the whole minute.
        if (currentMinuteTotalVolume <= 0) {
            // No volume for this minute
            return 0;
        }
        
        // Calculate how much volume should have been consumed by now
        // This is the target cumulative volume for this moment in time
        double targetCumulativeVolume = currentMinuteTotalVolume * minuteProgress;
        
        // How much volume should this specific tick represent?
        double volumeForThisTick = targetCumulativeVolume - volumeConsumedInCurrentMinute;
        
        // Ensure we don't generate negative volume
        volumeForThisTick = Math.max(0, volumeForThisTick);
        
        // Don't exceed available volume in this minute
        double remainingVolume = currentMinuteTotalVolume - volumeConsumedInCurrentMinute;
        // Caps the tick at what is left, so booked volume never exceeds currentMinuteTotalVolume.
        volumeForThisTick = Math.min(volumeForThisTick, Math.max(0, remainingVolume));
        
        // Update consumed volume
        volumeConsumedInCurrentMinute += volumeForThisTick;
        
        // Add some randomness for realism - vary the tick size
        if (volumeForThisTick > 0) {
            // The consumed counter was already updated with the unscaled amount, so the 0.8–1.2
            // factor changes only the reported tick size. Reported ticks need not sum to the
            // minute's volume. Example: total 600, 30 s in, 280 consumed gives 20 booked and 16 to
            // 24 reported.
            double randomFactor = 0.8 + (priceRandom.nextDouble() * 0.4); // 80% to 120% of calculated amount
            volumeForThisTick *= randomFactor;
        }
        
        int finalVolume = (int) Math.round(volumeForThisTick);
        // Ensure we never return negative volume
        if (finalVolume < 0) {
            System.err.println("WARNING: Calculated negative volume: " + finalVolume + 
                              ", setting to 0. minuteProgress: " + minuteProgress + 
                              ", targetCumulativeVolume: " + targetCumulativeVolume +
                              ", volumeConsumedInCurrentMinute: " + volumeConsumedInCurrentMinute);
            finalVolume = 0;
        }
        return finalVolume;
    }

    // Check if we should move to the next minute in real-time mode
    private boolean shouldAdvanceToNextMinute() {
        if (!isRealTimeMode) {
            return false;
        }
        
        ZonedDateTime now = ZonedDateTime.now();
        // Check if 60 seconds have passed since the current minute started
        return Duration.between(currentMinuteStartTime, now).getSeconds() >= 60;
    }

    private void generateVolumeDistribution() {
        if (currentMinuteIndex >= minuteDataList.size()) {
            return;
        }
        
        MinuteData currentMinute = minuteDataList.get(currentMinuteIndex);
        
        // Check if we should switch to real-time mode for today generation
        if (todayGeneration && !isRealTimeMode) {
            // Once a minute's timestamp is at or after scriptStartTime, this switches to
            // wall-clock mode and returns without building currentMinuteVolumes. Real-time ticks
            // take their volume from calculateRealTimeVolume instead.
            if (!currentMinute.datetime.isBefore(scriptStartTime)) {
                // We've reached real time - switch to real-time tick generation
                initializeRealTimeMode(currentMinute);
                return;
            }
        }
        
        int totalVolume = currentMinute.volume;
        int ticksPerMinute;
        
        // Determine ticks per minute based on mode
        if (todayGeneration) {
            ZonedDateTime currentTickTime = currentMinute.datetime;
            if (currentTickTime.isBefore(scriptStartTime)) {
                ticksPerMinute = TICKS_PER_MINUTE_HISTORICAL; // Use 8 ticks for historical
            } else {
                // Real-time mode
                if (!isRealTimeMode) {
                    isRealTimeMode = true;
                    System.out.println("Switching to real-time mode at: " + currentTickTime);
                }
                ticksPerMinute = TICKS_PER_MINUTE; // Use 3600 ticks for real-time
            }
        } else if (specificDate != null) {
            // Specific date generation mode - use historical tick patterns
            ticksPerMinute = TICKS_PER_MINUTE_HISTORICAL; // Use 8 ticks for historical data generation
        } else {
            // Historical mode
            ticksPerMinute = TICKS_PER_MINUTE;
        }
        
        // Pre-allocate list with correct capacity
        currentMinuteVolumes = new ArrayList<>(ticksPerMinute);
        
        // Handle zero volume case
        if (totalVolume == 0) {
            // Zero-volume minutes still get the full tick count, all with volume 0.
            for (int i = 0; i < ticksPerMinute; i++) {
                currentMinuteVolumes.add(0);
            }
        } else {
            // Generate random weights
            Random random = ThreadLocalRandom.current();
            double[] weights = new double[ticksPerMinute];
            double sumWeights = 0;
            
            for (int i = 0; i < ticksPerMinute; i++) {
                // Random weights in [0, 1), divided by their sum, give each tick's share.
                weights[i] = random.nextDouble();
                sumWeights += weights[i];
            }
            
            // Distribute volume
            int distributedVolume = 0;
            for (int i = 0; i < ticksPerMinute - 1; i++) {
                // Each share is rounded, then capped at what is still undistributed. The running
                // total therefore never passes totalVolume, the last tick's remainder is never
                // negative, and all ticks sum exactly to totalVolume. Example: 10 shares over 8
                // ticks might round to 1,2,1,2,1,1,2 = 10, leaving 0 for the last tick.
                int volume = Math.min((int) Math.round(weights[i] / sumWeights * totalVolume), totalVolume - distributedVolume);
                currentMinuteVolumes.add(volume);
                distributedVolume += volume;
            }
            
            // Last tick gets remaining volume
            currentMinuteVolumes.add(totalVolume - distributedVolume);
        }
        
        currentTickInMinute = 0;
        isFirstTickOfMinute = true;
        
        // Reset price for new minute
        if (currentMinuteIndex < minuteDataList.size()) {
            // The price walk for the new minute starts from its open.
            lastTickPrice = minuteDataList.get(currentMinuteIndex).open;
        }
    }

    // Restart from the first minute; in today/specific date modes, shift timestamps forward for each loop
    private void resetToBeginning() {
        if (minuteDataList.isEmpty()) {
            return;
        }
        
        // Reset all state variables
        currentMinuteIndex = 0;
        currentTickInMinute = 0;
        totalLoopCount++;
        // Clearing real-time mode lets generateVolumeDistribution re-check the first minute
        // against scriptStartTime. In today mode the shifted timestamps lie after it, so a new
        // loop goes straight back to real time.
        isRealTimeMode = false;
        volumeConsumedInCurrentMinute = 0.0;
        
        // Update timing to account for loops in today/specific date generation modes
        if ((todayGeneration || specificDate != null) && baseStartTime != null) {
            // Calculate the total duration of the original dataset
            Duration datasetDuration = Duration.between(
                minuteDataList.get(0).datetime, 
                minuteDataList.get(minuteDataList.size() - 1).datetime
            ).plusMinutes(1); // Add one minute to account for the last minute
            
            // Calculate how much time to add for this loop
            Duration totalOffset = datasetDuration.multipliedBy(totalLoopCount);
            
            // Start of the dataset as currently stored (already shifted by earlier loops)
            ZonedDateTime currentStart = minuteDataList.get(0).datetime;
            
            // Update all minute timestamps to continue from where we left off
            List<MinuteData> updatedData = new ArrayList<>();
            for (MinuteData original : minuteDataList) {
                // Calculate the time offset from the original start
                ZonedDateTime newTimestamp = baseStartTime
                    .plus(totalOffset)
                    .plus(Duration.between(currentStart, original.datetime));
                
                MinuteData updatedMinute = new MinuteData(
                    newTimestamp,
                    original.priceClose,
                    original.high,
                    original.low,
                    original.open,
                    original.volume
                );
                updatedData.add(updatedMinute);
            }
            
            // Replace the data with updated timestamps
            minuteDataList.clear();
            minuteDataList.addAll(updatedData);
        }
        
        // Generate volume distribution for the first minute
        generateVolumeDistribution();
        
        System.out.println(String.format("Ticker %s: Looped back to beginning (loop #%d) at %s", 
                                        ticker, totalLoopCount, 
                                        minuteDataList.isEmpty() ? "N/A" : minuteDataList.get(0).datetime));
    }

    /**
     * True whenever any data was loaded; the sequence never ends because next() loops back.
     */
    public boolean hasNext() {
        return !minuteDataList.isEmpty();
    }

    public TickEvent next() {
        if (minuteDataList.isEmpty()) {
            throw new IllegalStateException("No data loaded for ticker: " + ticker);
        }

        // Check if we need to reset to beginning
        if (currentMinuteIndex >= minuteDataList.size()) {
            // Reset never empties the list, so the check below holds after it.
            resetToBeginning();
            // Double-check that reset was successful
            if (currentMinuteIndex >= minuteDataList.size()) {
                throw new IllegalStateException("Failed to reset data for ticker: " + ticker);
            }
        }

        MinuteData currentMinute = minuteDataList.get(currentMinuteIndex);

        // Handle real-time mode
        if (isRealTimeMode) {
            // Check if we should advance to the next minute in real-time mode
            if (shouldAdvanceToNextMinute()) {
                // At most one data minute is advanced per call, so after a pause of several
                // minutes the data lags the wall clock.
                currentMinuteIndex++;
                if (currentMinuteIndex >= minuteDataList.size()) {
                    resetToBeginning();
                    // resetToBeginning puts the index back to 0, so this recursion goes one level
                    // deep and returns the first tick of the new loop.
                    return next(); // Get the first tick of the new loop
                }
                // Re-fetch currentMinute to ensure it's the correct one
                MinuteData nextMinute = minuteDataList.get(currentMinuteIndex);
                initializeRealTimeMode(nextMinute);
                currentMinute = nextMinute; // Use the updated minute
            }
            
            // Generate real-time tick
            ZonedDateTime tickTimestamp = ZonedDateTime.now();
            
            // Additional null check for safety
            if (currentMinute == null) {
                System.err.println("ERROR: currentMinute is null in real-time mode");
                throw new IllegalStateException("Current minute data is null for ticker: " + ticker);
            }
            
            // Generate price based on current real-time position
            double price;
            // isFirstTickOfMinute is not set back to true when initializeRealTimeMode advances, so
            // only the first real-time tick starts at the open. Later minutes continue from the
            // last price.
            if (isFirstTickOfMinute) {
                // Start at opening price for first tick of minute
                price = currentMinute.open > 0 ? currentMinute.open : 100.0; // Fallback price
                lastTickPrice = price;
                isFirstTickOfMinute = false;
            } else {
                // Calculate progress through current minute in real-time
                Duration elapsedInMinute = Duration.between(currentMinuteStartTime, tickTimestamp);
                // Whole seconds move progress in 1/60 steps.
                double progressThroughMinute = Math.min(Math.max(0, elapsedInMinute.getSeconds() / 60.0), 1.0); // Clamp between 0 and 1
                price = generateRealisticTickPriceRealTime(currentMinute, progressThroughMinute);
            }
            
            // Generate volume based on real-time consumption
            int volume = calculateRealTimeVolume();
            
            // Final safety checks
            if (price <= 0) {
                System.err.println("ERROR: Generated price is " + price + " for ticker " + ticker + ", using fallback price");
                price = lastTickPrice > 0 ? lastTickPrice : (currentMinute.open > 0 ? currentMinute.open : 100.0);
            }
            
            // Ensure volume is non-negative as a final safety check
            if (volume < 0) {
                System.err.println("ERROR: Generated volume is " + volume + " for ticker " + ticker + ", setting to 0");
                volume = 0;
            }
            
            return new TickEvent(ticker, price, volume, tickTimestamp);
        }

        // Handle historical mode
        // Determine number of ticks per minute (historical vs real-time)
        int ticksPerMinute;
        
        // This choice must match the one in generateVolumeDistribution. currentMinuteVolumes holds
        // exactly that many entries and is indexed by currentTickInMinute below.
        if (todayGeneration) {
            ZonedDateTime currentTickTime = currentMinute.datetime;
            if (currentTickTime.isBefore(scriptStartTime)) {
                ticksPerMinute = TICKS_PER_MINUTE_HISTORICAL; // Use 8 ticks for historical
            } else {
                ticksPerMinute = TICKS_PER_MINUTE; // Use 3600 ticks for real-time
            }
        } else if (specificDate != null) {
            // Specific date generation mode - use historical tick patterns
            ticksPerMinute = TICKS_PER_MINUTE_HISTORICAL; // Use 8 ticks for historical data generation
        } else {
            // Historical mode
            ticksPerMinute = TICKS_PER_MINUTE;
        }

        // Calculate tick timestamp within the minute
        long tickOffsetMillis = (60000L * currentTickInMinute) / ticksPerMinute;
        // Multiplying before dividing keeps the offset exact in whole milliseconds. With 8 ticks,
        // tick 5 lands at 60000 × 5 / 8 = 37500 ms. With 3600 ticks, tick 1 lands at 16 ms (60000
        // / 3600, truncated).
        ZonedDateTime tickTimestamp = currentMinute.datetime.plusNanos(tickOffsetMillis * 1_000_000L);

        // Generate realistic tick price
        double price = generateRealisticTickPrice(currentMinute, currentTickInMinute, ticksPerMinute);
        // currentMinuteVolumes must have been built for this minute with this tick count.
        int volume = currentMinuteVolumes.get(currentTickInMinute);

        TickEvent event = new TickEvent(ticker, price, volume, tickTimestamp);

        // Advance to next tick
        currentTickInMinute++;
        isFirstTickOfMinute = false;
        
        if (currentTickInMinute >= ticksPerMinute) {
            // The distribution is not rebuilt past the last minute; the next call loops back
            // through resetToBeginning.
            currentMinuteIndex++;
            
            // Generate new volume distribution if we're not at the end
            if (currentMinuteIndex < minuteDataList.size()) {
                generateVolumeDistribution();
            }
        }

        return event;
    }

    // Real-time price generation with random variations based on OHLC context
    private double generateRealisticTickPriceRealTime(MinuteData currentMinute, double progressThroughMinute) {
        // Additional safety checks at the start
        if (currentMinute == null) {
            System.err.println("ERROR: currentMinute is null in generateRealisticTickPriceRealTime");
            return lastTickPrice > 0 ? lastTickPrice : 100.0; // Return last price or fallback
        }
        
        if (lastTickPrice <= 0) {
            System.err.println("WARNING: lastTickPrice is " + lastTickPrice + ", using currentMinute.open: " + currentMinute.open);
            lastTickPrice = currentMinute.open > 0 ? currentMinute.open : 100.0;
        }
        
        // Use the OHLC data from the current minute for bounds and reference
        double originalRange = Math.max(currentMinute.high - currentMinute.low, 0.01);
        
        // Ensure we have valid OHLC data
        if (currentMinute.open <= 0 || currentMinute.priceClose <= 0 || 
            currentMinute.high <= 0 || currentMinute.low <= 0) {
            System.err.println("WARNING: Invalid OHLC values in currentMinute: O=" + currentMinute.open + 
                              ", H=" + currentMinute.high + ", L=" + currentMinute.low + 
                              ", C=" + currentMinute.priceClose);
            return lastTickPrice; // Return current price if OHLC is invalid
        }
        
        // Base volatility - proportional to the price range and time of day
        double baseVolatility = originalRange * 0.1; // 10% of the minute's range per tick
        
        // Adjust volatility based on time of day (higher volatility at market open/close)
        ZonedDateTime now = ZonedDateTime.now();
        // The wall-clock hour in the system zone is used here. The historical generator reads the
        // hour from the minute's own timestamp instead.
        int hour = now.getHour();
        double volatilityMultiplier = 1.0;
        
        // Higher volatility before 9:45 in the 9 o'clock hour and from 15:00 on
        if ((hour == 9 && now.getMinute() < 45) || hour >= 15) {
            volatilityMultiplier = 2.0;
        } else if (hour >= 11 && hour <= 14) { // Lower volatility during midday
            volatilityMultiplier = 0.6;
        }
        
        baseVolatility *= volatilityMultiplier;
        
        // Progress-based target: start at open, drift toward close, but with randomness
        double target = currentMinute.open + (currentMinute.priceClose - currentMinute.open) * progressThroughMinute;
        
        // Generate random walk with volatility
        double randomWalk = priceRandom.nextGaussian() * baseVolatility;
        
        // Add momentum - tendency to continue in recent direction
        double momentum = 0.3;
        // This uses the same displacement-from-open momentum as historical mode, with lighter
        // weights.
        double previousMovement = (lastTickPrice - currentMinute.open) * 0.1;
        
        // Mean reversion - pull back toward the target computed above
        double meanReversionStrength = 0.15;
        double distanceFromTarget = lastTickPrice - target;
        double meanReversionPull = -distanceFromTarget * meanReversionStrength;
        
        // Combine all components
        double priceChange = randomWalk * 0.6 + previousMovement * momentum + meanReversionPull;
        
        // Apply the change
        double proposedPrice = lastTickPrice + priceChange;
        
        // Apply bounds based on the minute's OHLC range with some tolerance
        double maxDeviation = originalRange * 2.0; // Allow 2x deviation from original range
        // Example: high 101, low 100, close 100.5 and range 1 give bounds of 98 to 103.
        double upperBound = Math.max(currentMinute.high, currentMinute.priceClose) + maxDeviation;
        double lowerBound = Math.min(currentMinute.low, currentMinute.priceClose) - maxDeviation;
        
        proposedPrice = Math.max(lowerBound, Math.min(upperBound, proposedPrice));
        
        // Final safety check - price must be positive
        proposedPrice = Math.max(proposedPrice, 0.01);
        
        // Paranoid check - should never happen but just in case
        if (proposedPrice <= 0 || Double.isNaN(proposedPrice) || Double.isInfinite(proposedPrice)) {
            System.err.println("ERROR: Invalid proposed price: " + proposedPrice + ", returning lastTickPrice: " + lastTickPrice);
            return lastTickPrice > 0 ? lastTickPrice : currentMinute.open;
        }
        
        lastTickPrice = proposedPrice;
        return proposedPrice;
    }

    public int getSkipDays() {
        return skipDays;
    }

    public int getGenerateDays() {
        return generateDays;
    }

    public int getAvailableMinutes() {
        return minuteDataList.size();
    }
    
    // Getter methods for debugging/monitoring
    public boolean isTodayGeneration() {
        return todayGeneration;
    }
    
    public boolean isRealTimeMode() {
        return isRealTimeMode;
    }
    
    public int getTotalLoopCount() {
        return totalLoopCount;
    }
    
    public int getDaysToGenerate() {
        return daysToGenerate;
    }
    
    public LocalDate getSpecificDate() {
        return specificDate;
    }
    
    public String getTickerDataPath() {
        return tickerDataPath;
    }
    
    public ZonedDateTime getCurrentMinuteStartTime() {
        return currentMinuteStartTime;
    }
    
    public double getVolumeConsumedInCurrentMinute() {
        return volumeConsumedInCurrentMinute;
    }
    
    public double getCurrentMinuteTotalVolume() {
        return currentMinuteTotalVolume;
    }

    /**
     * Example usage
     */
    public static void main(String[] args) {
        RealDataGenerator generator;
        try {
			// Example 1: Today generation mode with custom path
			System.out.println("=== Example 1: Today Generation Mode with Custom Path ===");
			String customPath = "/custom/path/to/ticker/data";
			generator = new RealDataGenerator("GOOG", 0, 1, true, customPath);
			
			int count = 0;
			while (count < 30) { // Show first 30 ticks
				TickEvent event = generator.next();
				System.out.println("TICK " + count + ": " + event + 
						" [RealTime: " + generator.isRealTimeMode() + 
						", Loop: " + generator.getTotalLoopCount() + "]");
				count++;
				
				try {
					Thread.sleep(100); // Small delay to see progression
				} catch (InterruptedException e) {
					// Restoring the interrupt flag keeps the interruption visible after the loop
					// exits.
					Thread.currentThread().interrupt();
					break;
				}
			}
			
			// Example 2: Specific date generation mode with custom path
			System.out.println("\n=== Example 2: Specific Date Generation with Custom Path ===");
			LocalDate hundredDaysAgo = LocalDate.now().minusDays(100);
			String dataPath = "/another/custom/path";
			generator = new RealDataGenerator("GOOG", dataPath, hundredDaysAgo, 1);
			
			for (count = 0; count < 20; count++) {
				TickEvent event = generator.next();
				System.out.println("HISTORICAL " + count + ": " + event + 
						" [20 ticks/min, Loop: " + generator.getTotalLoopCount() + "]");
			}
			
			// Example 3: Constructor using default path
			System.out.println("\n=== Example 3: Using Default Path ===");
			RealDataGenerator defaultGenerator = new RealDataGenerator("AAPL");
			for (count = 0; count < 10; count++) {
				TickEvent event = defaultGenerator.next();
				System.out.println("DEFAULT PATH " + count + ": " + event);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * Get a map of all available RealDataGenerator instances with default path and today generation
     * @return Map with ticker symbols as keys and RealDataGenerator instances as values
     */
    public static Map<String, RealDataGenerator> getStringRealDataGeneratorMap() {
        // The default enables today mode with skipDays 0, so each ticker's first file day is
        // replayed as today.
        return getStringRealDataGeneratorMap(0, Integer.MAX_VALUE, true, DEFAULT_TICKER_DATA); // Enable today generation by default
    }
    
    /**
     * Get a map of all available RealDataGenerator instances with custom skip/generate days (default path)
     * @param skipDays Number of days to skip for each ticker
     * @param generateDays Number of days to generate for each ticker
     * @return Map with ticker symbols as keys and RealDataGenerator instances as values
     */
    public static Map<String, RealDataGenerator> getStringRealDataGeneratorMap(int skipDays, int generateDays) {
        return getStringRealDataGeneratorMap(skipDays, generateDays, true, DEFAULT_TICKER_DATA); // Enable today generation by default
    }
    
    /**
     * Get a map of all available RealDataGenerator instances with custom parameters (default path)
     * @param skipDays Number of days to skip for each ticker
     * @param generateDays Number of days to generate for each ticker
     * @param todayGeneration If true, enables today generation mode with real-time switching
     * @return Map with ticker symbols as keys and RealDataGenerator instances as values
     */
    public static Map<String, RealDataGenerator> getStringRealDataGeneratorMap(int skipDays, int generateDays, boolean todayGeneration) {
        return getStringRealDataGeneratorMap(skipDays, generateDays, todayGeneration, DEFAULT_TICKER_DATA);
    }
    
    /**
     * Get a map of all available RealDataGenerator instances with full customization
     * @param skipDays Number of days to skip for each ticker
     * @param generateDays Number of days to generate for each ticker
     * @param todayGeneration If true, enables today generation mode with real-time switching
     * @param tickerDataPath Path to ticker data files
     * @return Map with ticker symbols as keys and RealDataGenerator instances as values
     */
    public static Map<String, RealDataGenerator> getStringRealDataGeneratorMap(int skipDays, int generateDays, boolean todayGeneration, String tickerDataPath) {
        // Tickers whose file cannot be read are logged and left out. HashMap iteration order is
        // unspecified.
        List<String> tickers = Arrays.asList(DemoUpdatedRandomTickers.SP500_TICKERS_LONG);
        Map<String, RealDataGenerator> generators = new HashMap<>();
        String actualPath = tickerDataPath != null ? tickerDataPath : DEFAULT_TICKER_DATA;

        for (String ticker : tickers) {
            try {
                RealDataGenerator generator = new RealDataGenerator(ticker, skipDays, generateDays, todayGeneration, actualPath);
                generators.put(ticker, generator);
                System.out.println("Successfully initialized " + ticker +
                                 " (skip: " + skipDays + " days, generate: " + generateDays +
                                 " days, todayGeneration: " + todayGeneration +
                                 ", path: " + actualPath + ")");
            } catch (IOException e) {
                System.err.println("Failed to initialize " + ticker + ": " + e.getMessage());
            }
        }
        
        return generators;
    }
    
    /**
     * Get a map of RealDataGenerator instances for a specific date range
     * @param tickerDataPath Path to ticker data files
     * @param specificDate Starting date for data generation
     * @param daysToGenerate Number of days to generate starting from specificDate
     * @return Map with ticker symbols as keys and RealDataGenerator instances as values
     */
    public static Map<String, RealDataGenerator> getStringRealDataGeneratorMapForDate(String tickerDataPath, 
                                                                                      LocalDate specificDate, 
                                                                                      int daysToGenerate) {
        List<String> tickers = Arrays.asList(DemoUpdatedRandomTickers.SP500_TICKERS_LONG);
        Map<String, RealDataGenerator> generators = new HashMap<>();
        String actualPath = tickerDataPath != null ? tickerDataPath : DEFAULT_TICKER_DATA;

        for (String ticker : tickers) {
            try {
                RealDataGenerator generator = new RealDataGenerator(ticker, actualPath, specificDate, daysToGenerate);
                generators.put(ticker, generator);
                System.out.println("Successfully initialized " + ticker +
                                 " for date: " + specificDate + ", days: " + daysToGenerate +
                                 ", path: " + actualPath);
            } catch (IOException e) {
                System.err.println("Failed to initialize " + ticker + " for date " + specificDate + ": " + e.getMessage());
            }
        }
        
        return generators;
    }
}
