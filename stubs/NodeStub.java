/*
 * Stand-in for the Unicrium node binary (libunicrium.so), started by stubs/libunicrium.so.
 *   consensus-key --config FILE  creates data_dir/consensus.key (a 32-byte hex seed) when missing
 *                                and prints {"pubkey":"0x…"}, the seed's Ed25519 public key.
 *   run --config FILE            serves JSON-RPC eth_blockNumber on rpc_addr, starting at the
 *                                height in data_dir/db/HEIGHT and rising, logs timestamped lines
 *                                with the peer count, and exits 0 on SIGTERM.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NodeStub {
    public static void main(String[] args) throws Exception {
        Map<String, String> cfg;
        try {
            cfg = readConfig(Path.of(args[2]));
        } catch (Exception e) {
            System.out.println("error: cannot read the config: " + e);
            System.exit(2);
            return;
        }
        if (args[0].equals("consensus-key")) consensusKey(Path.of(cfg.get("data_dir")));
        else if (args[0].equals("run")) run(cfg);
        else { System.out.println("error: unknown command " + args[0]); System.exit(2); }
    }

    /** Flat TOML: key = value, keys under [section] as section.key, quotes kept on arrays only. */
    static Map<String, String> readConfig(Path file) throws Exception {
        Map<String, String> m = new HashMap<>();
        String section = "";
        for (String line : Files.readAllLines(file)) {
            line = line.trim();
            if (line.startsWith("[") && line.endsWith("]")) section = line.substring(1, line.length() - 1) + ".";
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            String v = line.substring(eq + 1).trim();
            if (v.startsWith("\"")) v = v.substring(1, v.length() - 1);
            m.put(section + line.substring(0, eq).trim(), v);
        }
        if (!m.containsKey("data_dir")) throw new IllegalArgumentException("no data_dir");
        return m;
    }

    static void consensusKey(Path dataDir) throws Exception {
        Path key = dataDir.resolve("consensus.key");
        if (!Files.exists(key)) {
            byte[] seed = new byte[32];
            new SecureRandom().nextBytes(seed);
            Files.createDirectories(dataDir);
            Files.writeString(key, HexFormat.of().formatHex(seed));
        }
        byte[] seed = HexFormat.of().parseHex(Files.readString(key).trim().replaceFirst("^0x", ""));
        // The generator draws its private key from the random source, so feeding it the seed
        // gives the seed's own key pair.
        KeyPairGenerator g = KeyPairGenerator.getInstance("Ed25519");
        g.initialize(NamedParameterSpec.ED25519, new SecureRandom() {
            @Override public void nextBytes(byte[] b) { System.arraycopy(seed, 0, b, 0, b.length); }
        });
        byte[] x509 = g.generateKeyPair().getPublic().getEncoded();
        byte[] raw = java.util.Arrays.copyOfRange(x509, x509.length - 32, x509.length);
        System.out.println(Instant.now() + "  INFO unicrium: consensus key " + key);
        System.out.println("{\"pubkey\":\"0x" + HexFormat.of().formatHex(raw) + "\"}");
    }

    static void run(Map<String, String> cfg) throws Exception {
        Path db = Path.of(cfg.get("data_dir"), "db");
        if (!Files.exists(db.resolve("CURRENT")) || !Files.exists(db.resolve("HEIGHT"))) fail("no database in " + db);
        if (!Files.exists(Path.of(cfg.getOrDefault("genesis", "")))) fail("genesis not found");
        long base = Long.parseLong(Files.readString(db.resolve("HEIGHT")).trim());
        long started = System.currentTimeMillis();
        // Four blocks a second, so a node restored from a snapshot catches up with the network.
        java.util.function.LongSupplier height = () -> base + (System.currentTimeMillis() - started) / 250;

        String[] addr = cfg.getOrDefault("rpc_addr", "").split(":");
        HttpServer rpc;
        try {
            rpc = HttpServer.create(new InetSocketAddress(addr[0], Integer.parseInt(addr[1])), 0);
        } catch (Exception e) {
            fail("cannot listen on " + cfg.get("rpc_addr") + ": " + e);
            return;
        }
        rpc.createContext("/", ex -> {
            String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Only an id made of digits is found, so a string or negative id is answered as null
            // here, while JSON-RPC 2.0 has the reply carry the request's id as it was sent.
            Matcher id = Pattern.compile("\"id\"\\s*:\\s*([0-9]+)").matcher(req);
            String idv = id.find() ? id.group(1) : "null";
            String body = req.matches("(?s).*\"method\"\\s*:\\s*\"eth_blockNumber\".*")
                ? "{\"jsonrpc\":\"2.0\",\"id\":" + idv + ",\"result\":\"0x" + Long.toHexString(height.getAsLong()) + "\"}"
                : "{\"jsonrpc\":\"2.0\",\"id\":" + idv + ",\"error\":{\"code\":-32601,\"message\":\"method not found\"}}";
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("content-type", "application/json");
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        rpc.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            rpc.stop(0);
            log("INFO unicrium: stopped at block #" + height.getAsLong());
            Runtime.getRuntime().halt(0);
        }));

        int peers = count(cfg.get("bft.persistent_peers"));
        int connections = peers + count(cfg.get("bootnodes"));
        log("INFO unicrium: chain " + cfg.get("genesis") + ", validator " + cfg.get("bft.validator")
            + ", RPC on " + cfg.get("rpc_addr"));
        for (long tick = 0; ; tick++) {
            if (tick % 5 == 0) log("INFO unicrium::p2p: Active connections: " + connections + " (peers: " + peers + ")");
            log("INFO unicrium: imported block #" + height.getAsLong());
            Thread.sleep(1000);
        }
    }

    static int count(String tomlList) {
        return tomlList == null ? 0 : tomlList.split("\"", -1).length / 2;
    }

    static void log(String line) {
        System.out.println(Instant.now() + "  " + line);
    }

    static void fail(String why) {
        log("ERROR unicrium: " + why);
        System.exit(1);
    }
}
