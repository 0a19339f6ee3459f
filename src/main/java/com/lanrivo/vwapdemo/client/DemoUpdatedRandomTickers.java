/*
 * Generates synthetic stock-tick events for one slice of a fixed S&P 500 ticker list and publishes
 * them to a Kafka topic, so that several processes can share the list by node id. main validates
 * the eight arguments and builds the instance. The constructor connects a VoltDB client, picks
 * this node's tickers, creates one RealDataGenerator per ticker and seeds base prices, in that
 * order, because each later step reads myTickers. load then pulls events round-robin from the
 * generators, publishes each one through TickerDataService, paces output per millisecond and stops
 * on the tick limit or on historical exhaustion. Finally closeClients releases the VoltDB client
 * and the process exits.
 */
package com.lanrivo.vwapdemo.client;

import com.lanrivo.voltdb.voltutil.stats.SafeHistogramCache;
import com.lanrivo.vwapdemo.kafka.TickerDataService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.voltdb.client.Client;
import org.voltdb.client.ClientConfig;
import org.voltdb.client.ClientFactory;
import org.voltdb.client.NoConnectionsException;
import org.voltdb.client.ProcCallException;

/**
 * Multi-node load generator for the S&amp;P 500 ticker list.
 * 
 * Features:
 * - Partitions tickers across multiple load generators
 * - Uses a RealDataGenerator per ticker to produce tick events
 * - Supports both today-generation and historical modes
 * - Each node handles a subset of tickers for horizontal scalability
 */
public class DemoUpdatedRandomTickers {

    /**
     * Keyed by ticker symbol and filled only for the symbols in myTickers, so load can look up a
     * generator for any symbol it picks from that array.
     */
    private final Map<String, RealDataGenerator> generators;
    /**
     * Date-only pattern used in load to build the ticker, date, price and volume text passed to
     * the callback object.
     */
    SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Order matters: partitionTickers slices this array by index, so reordering or inserting
     * symbols changes which node owns which tickers.
     */
    public static final String[] SP500_TICKERS_LONG = {
        "A", "AAPL", "ABBV", "ABNB", "ABT", "ACGL", "ACN", "ADBE", "ADI",
        "ADM", "ADP", "ADSK", "AEE", "AEP", "AES", "AFL", "AIG", "AIZ", "AJG", "AKAM", "ALB", "ALGN", "ALL", "ALLE",
        "AMAT", "AMCR", "AMD", "AME", "AMGN", "AMP", "AMT", "AMZN", "ANET", "ANSS", "AON", "AOS", "APA", "APD",
        "APH", "APO", "APTV", "ARE", "ATO", "AVB", "AVGO", "AVY", "AWK", "AXON", "AXP", "AZO", "BA", "BAC", "BALL",
        "BAX", "BBY", "BDX", "BEN", "BF-B", "BG", "BIIB", "BK", "BKNG", "BKR", "BLDR", "BLK", "BMY", "BR", "BRK-B",
        "BRO", "BSX", "BX", "BXP", "C", "CAG", "CAH", "CARR", "CAT", "CB", "CBOE", "CBRE", "CCI", "CCL", "CDNS",
        "CDW", "CEG", "CF", "CFG", "CHD", "CHRW", "CHTR", "CI", "CINF", "CL", "CLX", "CMCSA", "CME", "CMG", "CMI",
        "CMS", "CNC", "CNP", "COF", "COIN", "COO", "COP", "COR", "COST", "CPAY", "CPB", "CPRT", "CPT", "CRL", "CRM",
        "CRWD", "CSCO", "CSGP", "CSX", "CTAS", "CTRA", "CTSH", "CTVA", "CVS", "CVX", "CZR", "D", "DAL", "DASH",
        "DAY", "DD", "DE", "DECK", "DELL", "DG", "DGX", "DHI", "DHR", "DIS", "DLR", "DLTR", "DOC", "DOV", "DOW",
        "DPZ", "DRI", "DTE", "DUK", "DVA", "DVN", "DXCM", "EA", "EBAY", "ECL", "ED", "EFX", "EG", "EIX", "EL",
        "ELV", "EMN", "EMR", "ENPH", "EOG", "EPAM", "EQIX", "EQR", "EQT", "ERIE", "ES", "ESS", "ETN", "ETR", "EVRG",
        "EW", "EXC", "EXE", "EXPD", "EXPE", "EXR", "F", "FANG", "FAST", "FCX", "FDS", "FDX", "FE", "FFIV", "FI",
        "FICO", "FIS", "FITB", "FOX", "FOXA", "FRT", "FSLR", "FTNT", "FTV", "GD", "GDDY", "GE", "GEHC", "GEN",
        "GEV", "GILD", "GIS", "GL", "GLW", "GM", "GNRC", "GOOG", "GOOGL", "GPC", "GPN", "GRMN", "GS", "GWW", "HAL",
        "HAS", "HBAN", "HCA", "HD", "HES", "HIG", "HII", "HLT", "HOLX", "HON", "HPE", "HPQ", "HRL", "HSIC", "HST",
        "HSY", "HUBB", "HUM", "HWM", "IBM", "ICE", "IDXX", "IEX", "IFF", "INCY", "INTC", "INTU", "INVH", "IP",
        "IPG", "IQV", "IR", "IRM", "ISRG", "IT", "ITW", "IVZ", "J", "JBHT", "JBL", "JCI", "JKHY", "JNJ", "JNPR",
        "JPM", "K", "KDP", "KEY", "KEYS", "KHC", "KIM", "KKR", "KLAC", "KMB", "KMI", "KMX", "KO", "KR", "KVUE", "L",
        "LDOS", "LEN", "LH", "LHX", "LII", "LIN", "LKQ", "LLY", "LMT", "LNT", "LOW", "LRCX", "LULU", "LUV", "LVS",
        "LW", "LYB", "LYV", "MA", "MAA", "MAR", "MAS", "MCD", "MCHP", "MCK", "MCO", "MDLZ", "MDT", "MET", "META",
        "MGM", "MHK", "MKC", "MKTX", "MLM", "MMC", "MMM", "MNST", "MO", "MOH", "MOS", "MPC", "MPWR", "MRK", "MRNA",
        "MS", "MSCI", "MSFT", "MSI", "MTB", "MTCH", "MTD", "MU", "NCLH", "NDAQ", "NDSN", "NEE", "NEM", "NFLX", "NI",
        "NKE", "NOC", "NOW", "NRG", "NSC", "NTAP", "NTRS", "NUE", "NVDA", "NVR", "NWS", "NWSA", "NXPI", "O", "ODFL",
        "OKE", "OMC", "ON", "ORCL", "ORLY", "OTIS", "OXY", "PANW", "PARA", "PAYC", "PAYX", "PCAR", "PCG", "PEG",
        "PEP", "PFE", "PFG", "PG", "PGR", "PH", "PHM", "PKG", "PLD", "PLTR", "PM", "PNC", "PNR", "PNW", "PODD",
        "POOL", "PPG", "PPL", "PRU", "PSA", "PSX", "PTC", "PWR", "PYPL", "QCOM", "RCL", "REG", "REGN", "RF", "RJF",
        "RL", "RMD", "ROK", "ROL", "ROP", "ROST", "RSG", "RTX", "RVTY", "SBAC", "SBUX", "SCHW", "SHW", "SJM", "SLB",
        "SMCI", "SNA", "SNPS", "SO", "SOLV", "SPG", "SPGI", "SRE", "STE", "STLD", "STT", "STX", "STZ", "SW", "SWK",
        "SWKS", "SYF", "SYK", "SYY", "T", "TAP", "TDG", "TDY", "TECH", "TEL", "TER", "TFC", "TGT", "TJX", "TKO",
        "TMO", "TMUS", "TPL", "TPR", "TRGP", "TRMB", "TROW", "TRV", "TSCO", "TSLA", "TSN", "TT", "TTWO", "TXN",
        "TXT", "TYL", "UAL", "UBER", "UDR", "UHS", "ULTA", "UNH", "UNP", "UPS", "URI", "USB", "V", "VICI", "VLO",
        "VLTO", "VMC", "VRSK", "VRSN", "VRTX", "VST", "VTR", "VTRS", "VZ", "WAB", "WAT", "WBA", "WBD", "WDAY",
        "WDC", "WEC", "WELL", "WFC", "WM", "WMB", "WMT", "WRB", "WSM", "WST", "WTW", "WY", "WYNN", "XEL", "XOM",
        "XYL", "YUM", "ZBH", "ZBRA", "ZTS"
    };
    
    // Configuration
    int numDays = 0;
    /**
     * Zero means no tick limit; the constructor turns that into infiniteTicks.
     */
    int totalTicks = 0;
    /**
     * Ticks allowed per millisecond window before load waits for the clock to advance.
     */
    int tpMs = 1;
    /**
     * Must be at least 1 because partitionTickers divides by it; main enforces this before
     * construction.
     */
    int totalLoadGenerators = 1;
    /**
     * Zero-based index of this process, expected in the range 0 to totalLoadGenerators - 1.
     */
    int thisNodeId = 0;
    /**
     * Derived in the constructor from numDays, not set by callers.
     */
    boolean todayGeneration = false;
    boolean infiniteTicks = false;
    String tickerDataPath = null;
    String kafkaServers = null;
    
    // Assigned tickers for this node
    String[] myTickers;
    
    // Use a deterministic random for base price generation
    Random random = new Random(1337);
    /**
     * Holds one entry per assigned ticker once initializeBasePrices has run.
     */
    Map<String, Double> tickerBasePrices = new HashMap<>();

    /**
     * Any failure while creating the client ends the process with exit code 3; per-host connection
     * errors inside connectVoltDB are only logged and do not reach this catch.
     */
    public DemoUpdatedRandomTickers(String hostnames, int numDays, int totalTicks, int tpMs, 
                                   int totalLoadGenerators, int thisNodeId, String tickerDataPath, String kafkaServers) {
        try {
            mainClient = connectVoltDB(hostnames);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(3);
        }
        
        // Store configuration.
        this.numDays = numDays;
        this.totalTicks = totalTicks;
        this.tpMs = tpMs;
        this.totalLoadGenerators = totalLoadGenerators;
        this.thisNodeId = thisNodeId;
        this.tickerDataPath = tickerDataPath;
        this.kafkaServers = kafkaServers;
        
        // Determine mode based on parameters
        this.todayGeneration = (numDays == 0);
        // The two flags are independent, giving four mode combinations; for example numDays = 5
        // and totalTicks = 0 runs historical generators with no tick limit.
        this.infiniteTicks = (totalTicks == 0);        
        
        // Partition tickers for this node
        partitionTickers();
        
        // Initialize generators for assigned tickers
        this.generators = initializeGenerators(tickerDataPath);
        
        // Initialize base prices
        initializeBasePrices();
        
        msg(String.format("Node %d/%d initialized with %d tickers, todayGeneration=%s, infiniteTicks=%s", 
            thisNodeId, totalLoadGenerators, myTickers.length, todayGeneration, infiniteTicks));
        msg("Ticker data path: " + tickerDataPath);
        msg("Kafka servers: " + kafkaServers);
    }
    
    /**
     * Splits the ticker array into contiguous ranges whose sizes differ by at most one. With 10
     * tickers and 3 nodes, tickersPerNode = 3 and remainder = 1, so node 0 gets indices 0 to 3,
     * node 1 gets 4 to 6 and node 2 gets 7 to 9.
     */
    private void partitionTickers() {
        // Calculate which tickers this node should handle
        int totalTickers = SP500_TICKERS_LONG.length;
        int tickersPerNode = totalTickers / totalLoadGenerators;
        int remainder = totalTickers % totalLoadGenerators;
        
        // Calculate start and end indices for this node
        int startIndex, endIndex;
        // The first remainder nodes each take tickersPerNode + 1 symbols; later nodes start after
        // all of those extended ranges, which keeps the ranges adjacent and non-overlapping.
        if (thisNodeId < remainder) {
            // Nodes with lower IDs get one extra ticker
            startIndex = thisNodeId * (tickersPerNode + 1);
            endIndex = startIndex + tickersPerNode + 1;
        } else {
            // Remaining nodes get the base amount
            startIndex = remainder * (tickersPerNode + 1) + (thisNodeId - remainder) * tickersPerNode;
            endIndex = startIndex + tickersPerNode;
        }
        
        // Extract tickers for this node
        myTickers = new String[endIndex - startIndex];
        System.arraycopy(SP500_TICKERS_LONG, startIndex, myTickers, 0, endIndex - startIndex);
        
        msg(String.format("Node %d assigned tickers %d-%d (%d tickers): %s...%s", 
            thisNodeId, startIndex, endIndex-1, myTickers.length, 
            myTickers[0], myTickers[myTickers.length-1]));
    }
    
    /**
     * Builds generators in myTickers order; an IOException from any ticker ends the process with
     * exit code 4, so no partial map is ever returned.
     */
    private Map<String, RealDataGenerator> initializeGenerators(String tickerDataPath) {
        Map<String, RealDataGenerator> nodeGenerators = new HashMap<>();
        
        try {
            for (String ticker : myTickers) {
                RealDataGenerator generator;
                
                // Today mode uses a different RealDataGenerator constructor than historical mode;
                // historical mode also needs the date window computed below.
                if (todayGeneration) {
                    // Today mode: generate real-time data
                    generator = new RealDataGenerator(ticker, 0, 1, true, tickerDataPath);
                } else {
                    // Historical mode: calculate date range
                    LocalDate yesterday = LocalDate.now().minusDays(1);
                    // The window ends yesterday and spans numDays days inclusive: with numDays = 5
                    // and today on day D, startDate is D - 5 and yesterday is D - 1.
                    LocalDate startDate = yesterday.minusDays(numDays - 1);
                    generator = new RealDataGenerator(ticker, tickerDataPath, startDate, numDays);
                    msg(String.format("Historical mode for %s: generating %d days from %s to %s", 
                        ticker, numDays, startDate, yesterday));
                }
                
                nodeGenerators.put(ticker, generator);
                msg("Successfully initialized generator for " + ticker);
            }
        } catch (IOException e) {
            msg("Failed to initialize generators: " + e.getMessage());
            e.printStackTrace();
            System.exit(4);
        }
        
        return nodeGenerators;
    }
    
    /**
     * Initialize base prices for assigned tickers
     */
    private void initializeBasePrices() {
        // Because random is seeded with a fixed value and draws follow myTickers order, a run with
        // the same node slice always produces the same prices; a ticker's price depends on its
        // position in this node's slice, not in the full list.
        for (String ticker : myTickers) {
            // Generate a base price between $10 and $1000 for each ticker
            double basePrice = 10.0 + (random.nextDouble() * 990.0);
            tickerBasePrices.put(ticker, basePrice);
        }
        msg("Initialized base prices for " + tickerBasePrices.size() + " tickers");
    }

    /**
     * Only waits five seconds between the two log lines; the database is not touched here.
     */
    private void reset() throws IOException, NoConnectionsException, ProcCallException, InterruptedException {

        msg("Reset Database Starting...");

        Thread.sleep(5000);

        msg("Reset Database Finished.");

    }

    /**
     * Generate tick data from the per-ticker generators and publish it to Kafka
     */
    public int load() {

        // Shared histogram cache instance that is handed to each callback object and printed at
        // the end of load.
        SafeHistogramCache shc = SafeHistogramCache.getInstance();
        int eventCount = 0;
        int skipCount = 0;
        // Widened to long so the pacing comparison below uses the configured per-millisecond rate
        // directly.
        long tpThisPerMs = tpMs;

        try {
            // Start of the current millisecond window used by the pacing logic below.
            long currentMs = System.currentTimeMillis();
            int transThisMs = 0;
            
            if (infiniteTicks) {
                msg("Generating infinite ticks across " + myTickers.length + " tickers (node " + thisNodeId + "/" + totalLoadGenerators + ")");
                if (todayGeneration) {
                    msg("Mode: Today generation with real-time data");
                } else {
                    LocalDate yesterday = LocalDate.now().minusDays(1);
                    LocalDate startDate = yesterday.minusDays(numDays - 1);
                    msg("Mode: Historical data from " + startDate + " to " + yesterday + " (" + numDays + " days)");
                }
            } else {
                msg("Generating " + totalTicks + " random ticks across " + myTickers.length + " tickers over " + numDays + " days (node " + thisNodeId + "/" + totalLoadGenerators + ")");
                if (todayGeneration) {
                    msg("Mode: Today generation with real-time data");
                } else {
                    LocalDate yesterday = LocalDate.now().minusDays(1);
                    LocalDate startDate = yesterday.minusDays(numDays - 1);
                    msg("Mode: Historical data from " + startDate + " to " + yesterday + " (" + numDays + " days)");
                }
            }

            // Index into myTickers of the next ticker to use; it wraps with modulo so the
            // round-robin cycles forever.
            int tickerIterator = 0;
            
            // Kafka/Redpanda service the ticks are published to
            TickerDataService tickerService = new TickerDataService(kafkaServers, "ticker-data");
            
            // Track which generators are still active
            Set<String> activeGenerators = new HashSet<>(Arrays.asList(myTickers));

            // eventCount is incremented at the top of each pass, so passes that later skip or
            // remove a ticker with continue still count toward totalTicks.
            while (infiniteTicks || eventCount < totalTicks) {
                eventCount++;
                
                // Progress logging for large generations
                if (eventCount % 100000 == 0) {
                    msg("Generated " + eventCount + " ticks. Active generators: " + activeGenerators.size());
                }
                
                // Check if all generators are exhausted (only for historical mode)
                if (!todayGeneration && !infiniteTicks && activeGenerators.isEmpty()) {
                    msg("All generators have exhausted their historical data. Stopping generation.");
                    break;
                }

                // Round-robin between assigned tickers (only active ones for historical mode)
                String symbol;
                // In today or infinite mode every assigned ticker is used in strict rotation, with
                // no exhaustion tracking.
                if (todayGeneration || infiniteTicks) {
                    symbol = myTickers[tickerIterator];
                    tickerIterator = (tickerIterator + 1) % myTickers.length;
                } else {
                    // For historical mode, only use active generators
                    if (activeGenerators.isEmpty()) {
                        break; // No more data available
                    }
                    
                    // Find next active generator
                    do {
                        // Terminates within one full cycle because activeGenerators was checked
                        // non-empty just above and only holds symbols from myTickers.
                        symbol = myTickers[tickerIterator];
                        tickerIterator = (tickerIterator + 1) % myTickers.length;
                    } while (!activeGenerators.contains(symbol) && !activeGenerators.isEmpty());
                    
                    // A ticker that fails this check is skipped and the counted pass is not
                    // published.
                    if (!activeGenerators.contains(symbol)) {
                        continue; // This ticker is exhausted, try next
                    }
                }
                
                // The symbol always comes from myTickers, so the map built in initializeGenerators
                // holds a generator for it.
                RealDataGenerator generator = generators.get(symbol);
                
                // Get next data point from the generator
                RealDataGenerator.TickEvent tickEvent = generator.next();
                
                double price = tickEvent.price;
                double volume = tickEvent.volume;
                // The event timestamp is converted to java.util.Date so both df1 and getTime can
                // use it.
                Date eventDate = Date.from(tickEvent.timestamp.toInstant());
                
                // Check if we've reached today (only for historical mode)
                if (!todayGeneration && !infiniteTicks) {
                    // The comparison uses the JVM's default time zone, so the day on which a
                    // generator counts as exhausted depends on where the process runs.
                    LocalDate eventLocalDate = eventDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    LocalDate today = LocalDate.now();
                    
                    // An event dated today or later ends that ticker in historical mode: it is
                    // removed from the active set and its event is not published.
                    if (!eventLocalDate.isBefore(today)) {
                        msg("Generator for " + symbol + " exhausted. Removing from active generators.");
                        activeGenerators.remove(symbol);
                        continue; // Skip this tick since we've reached today
                    }
                }

                // The object is built with a text form of the tick and the histogram cache and is
                // not kept or passed to any call.
                new ComplainOnErrorWithParamsCallback(
                    symbol + "," + df1.format(eventDate)+","+price + "," + volume,shc);


                // The volume is truncated to a whole number by the long cast before publishing.
                tickerService.reportTick(symbol, String.valueOf(eventDate.getTime() * 1000), price, (long) volume); // convert ms -> microseconds
                
                // Burn CPU to meet our target TPS
                if (transThisMs++ > tpThisPerMs) {
                    // Runs once more than tpMs ticks have passed in the current window: with tpMs
                    // = 1 the third tick triggers it. It then sleeps in 50-microsecond steps until
                    // the millisecond changes, and starts a new window.
                    while (currentMs == System.currentTimeMillis()) {
                        Thread.sleep(0, 50 * 1000);
                    }
                    currentMs = System.currentTimeMillis();
                    transThisMs = 0;
                }
                
                // Additional progress logging for infinite mode
                if (infiniteTicks && eventCount % 1000000 == 0) { // Every 1M ticks
                    msg("Node " + thisNodeId + ": Generated " + eventCount + " ticks (infinite mode)");
                }
            }

            // Runs only when the loop ends normally; if an exception escapes the loop, neither
            // close nor drain is reached.
            tickerService.close(); // every reported tick reaches the broker before main() exits
            // Client.drain blocks until outstanding VoltDB procedure calls on this client have
            // completed.
            mainClient.drain();

        } catch (Exception e) {
            // Errors are logged rather than rethrown, so load still returns the number of passes
            // counted so far.
            msg(e.getMessage());
            e.printStackTrace();
        }

        msg("Finished...");
        // skipCount is printed as it stands; nothing in the loop changes it.
        msg(eventCount + " Reports, " + skipCount + " skipped");
        msg(shc.toString());

        // The returned value counts loop passes, including passes that removed an exhausted ticker
        // instead of publishing.
        return eventCount;

    }

    /*******************************************************************************
     * connectVoltDB - Connect to the VoltDB Cluster
     *******************************************************************************/
    private static Client connectVoltDB(String hostname) throws Exception
    {
        // Returns a client even if every host connection fails, because per-host errors are only
        // logged.
        Client client = null;
        ClientConfig config = null;

        try
        {
            msg("Logging into VoltDB");

            config = new ClientConfig();
            // These settings cap in-flight calls at 20000 and the call rate at 80000 per second;
            // topology-change awareness lets the client follow cluster membership changes.
            config.setMaxOutstandingTxns(20000);
            config.setMaxTransactionsPerSecond(80000);
            config.setTopologyChangeAware(true);
            client = ClientFactory.createClient(config); 

            // Hosts are comma-separated and tried one by one in the given order.
            String[] hostnameArray=hostname.split(",");
            for (String element : hostnameArray) {
                msg("Connect to "+element+"...");
                try {
                    // A failing host is logged and the loop moves on to the next one.
                    client.createConnection(element);
                } catch (Exception e) {
                    msg(e.getMessage());
                }

            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            throw new Exception("VoltDB connection failed.."+e.getMessage(),e);
        }
        return client;
    }

    /**
     * Quick message formatting.
     * 
     * @param message
     */
    public static void msg(String message) {

        // A fresh formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
        // since this static method can be called from any context.
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        System.out.println(strDate+":"+message);

    }

    /**
     * Assigned in the constructor and used by load for drain and by closeClients.
     */
    Client mainClient = null;

    /**
     * An InterruptedException during close is logged and not rethrown, so main still reaches
     * System.exit(0).
     */
    private void closeClients () {
        try {
            mainClient.close();
        } catch (InterruptedException e) {
            msg(e.getMessage());
        }
    }

    /**
     * Exit codes: 1 for usage or validation errors, 3 for client creation failure, 4 for generator
     * setup failure and 0 for a normal finish.
     */
    public static void main(String[] args)
    {
        try
        {
            // Check arguments
            if (args.length < 8)
            {
                // Fewer than eight arguments prints this usage and exits; any extra arguments
                // beyond eight are ignored.
                msg("Usage: hostnames numDays totalTicks tpms totalLoadGenerators thisNodeId tickerDataPath kafkaServers");
                msg("  hostnames: VoltDB hostnames (comma-separated)");
                msg("  numDays: Number of days to generate (0 = today mode with real-time generation)");
                msg("  totalTicks: Total ticks to generate (0 = infinite)");
                msg("  tpms: Transactions per millisecond");
                msg("  totalLoadGenerators: Total number of load generator processes");
                msg("  thisNodeId: ID of this load generator (0-based)");
                msg("  tickerDataPath: Path to ticker data files directory");
                msg("  kafkaServers: Kafka/Redpanda servers (format: IP1:port1,IP2:port2,IP3:port3)");
                msg("");
                msg("Example:");
                msg("  java DemoUpdatedRandomTickers localhost:21212 5 10000 100 1 0 /path/to/ticker/data 192.168.1.100:9092,192.168.1.101:9092");
                System.exit(1);
            }

            final String hostnames = args[0];
            // A non-numeric value makes parseInt throw; the outer catch prints the stack trace and
            // main returns without an explicit exit code.
            final int numDays = Integer.parseInt(args[1]);
            final int totalTicks = Integer.parseInt(args[2]);
            final int tpMs = Integer.parseInt(args[3]);
            final int totalLoadGenerators = Integer.parseInt(args[4]);
            final int thisNodeId = Integer.parseInt(args[5]);
            final String tickerDataPath = args[6];
            final String kafkaServers = args[7];

            // Validate parameters
            if (totalLoadGenerators <= 0) {
                // This check must come before construction because partitionTickers divides by
                // totalLoadGenerators.
                msg("Error: totalLoadGenerators must be > 0");
                System.exit(1);
            }
            
            // Keeps partitionTickers' start and end indices inside the ticker array.
            if (thisNodeId < 0 || thisNodeId >= totalLoadGenerators) {
                msg("Error: thisNodeId must be between 0 and " + (totalLoadGenerators - 1));
                System.exit(1);
            }
            
            // The path is only required in historical mode; in today mode it is passed along even
            // when blank.
            if (numDays > 0 && (tickerDataPath == null || tickerDataPath.trim().isEmpty())) {
                msg("Error: tickerDataPath is required when numDays > 0 (historical mode)");
                System.exit(1);
            }
            
            if (kafkaServers == null || kafkaServers.trim().isEmpty()) {
                msg("Error: kafkaServers parameter is required");
                System.exit(1);
            }
            
            // Basic validation of Kafka servers format
            String[] servers = kafkaServers.split(",");
            // Only checks that each comma-separated entry contains a colon, so an entry such as
            // host:abc passes.
            for (String server : servers) {
                if (!server.contains(":")) {
                    msg("Error: Invalid Kafka server format. Expected format: IP:port,IP:port...");
                    msg("       Got: " + kafkaServers);
                    System.exit(1);
                }
            }

            msg("Hostnames=" + hostnames);
            msg("Number of days=" + numDays + (numDays == 0 ? " (today mode)" : ""));
            msg("Total ticks to generate=" + totalTicks + (totalTicks == 0 ? " (infinite)" : ""));
            msg("Transactions per MS=" + tpMs);
            msg("Total load generators=" + totalLoadGenerators);
            msg("This node ID=" + thisNodeId);
            msg("Ticker data path=" + tickerDataPath);
            msg("Kafka servers=" + kafkaServers);

            // The constructor connects, partitions and builds generators, and it may end the
            // process itself on failure.
            DemoUpdatedRandomTickers demo = new DemoUpdatedRandomTickers(
                hostnames, numDays, totalTicks, tpMs, totalLoadGenerators, thisNodeId, tickerDataPath, kafkaServers);
            
            // reset and load run strictly in sequence; load starts publishing only after the reset
            // delay.
            demo.reset();
            demo.load();

            // The client is closed only after load has finished.
            demo.closeClients();
            // An explicit exit ends the JVM even if other non-daemon threads are still running.
            System.exit(0);
        }
        catch(Exception e)
        {
            // Any exception reaching here is printed, and main then returns without calling
            // System.exit.
            e.printStackTrace();
        }
    }
}
