// Stand-in for the PC railway control server that the app remote-controls. The real program
// commands a layout's hardware and cannot be had here; this one answers the app's protocol from a
// layout data file, keeps the state that commands change and sends the events that follow.
// Run alone: java stubs/server/railserver/RailServer.java stubs/layout.txt [port]
// (port 15209 unless given; port 0 picks a free one). Each line typed on standard input goes to
// the connected app as it is, e.g. [Event Message 7;Shall we?;2] or [Event Disconnect].
package railserver;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

public class RailServer implements AutoCloseable {
    /** Function icons drawn into the FuncIcons grid, and log icons into the LogIcons strip. */
    static final int FUNC_ICONS = 24, LOG_ICONS = 8, SYMBOL_COLUMNS = 24, SYMBOL_ROWS = 16;
    static final int PLAN_PART = 8, SYMBOL_CHUNK = 4000;

    static class Loco {
        int id, dnr, fddnr, sollG, istG;
        String name, descr;
        double vFwd, vBwd;
        int[] icons = new int[32], fdIcons = new int[32];
        int[] f = new int[32], fd = new int[32];
        boolean forward = true;
    }

    /** A block's train and lock, kept apart from the record's other fields. */
    static class Block {
        int lok, direction;
        String lock = "";
    }

    class Client {
        final Socket socket;
        final PrintWriter out;
        boolean planEnabled, maEnabled, tasksEnabled, logEnabled;
        int rmkStart, rmkCount;
        List<String> planParts = new ArrayList<>();
        List<byte[]> symbolChunks = new ArrayList<>();
        java.util.concurrent.ScheduledFuture<?> clockTask;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        synchronized void send(String block) {
            out.print(block);
            out.flush();
        }
    }

    final Map<Integer, Loco> locos = new LinkedHashMap<>();
    final Map<String, String[]> cells = new LinkedHashMap<>();
    final Map<String, Block> blocks = new LinkedHashMap<>();
    final List<String[]> articles = new ArrayList<>();
    final List<String[]> routes = new ArrayList<>();
    final Map<Integer, String[]> modules = new TreeMap<>();
    final Map<String, String> tasks = new LinkedHashMap<>();
    final List<String> log = new ArrayList<>();
    final List<String> locked = new ArrayList<>();
    final List<String> received = Collections.synchronizedList(new ArrayList<>());
    final List<Client> clients = new CopyOnWriteArrayList<>();
    int maxX, maxY, automatic, clockFactor = 1;
    long clockStart, clockBase = System.currentTimeMillis();
    boolean go = true;
    final ServerSocket serverSocket;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "rail-clock");
        t.setDaemon(true);
        return t;
    });

    public static void main(String[] args) throws Exception {
        RailServer server = new RailServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 15209);
        System.out.println("Listening on 127.0.0.1:" + server.port());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; )
            server.send(line);
    }

    public RailServer(Path layout, int port) throws IOException {
        readLayout(layout);
        serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "rail-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** Every line the app sent so far, in order. */
    public List<String> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Sends a block to every connected app: an event, or a line typed on standard input. */
    public void send(String line) {
        for (Client c : clients)
            c.send(line);
    }

    @Override
    public void close() throws IOException {
        timer.shutdownNow();
        serverSocket.close();
        for (Client c : clients)
            c.socket.close();
    }

    // ---- layout file -------------------------------------------------------------------------

    void readLayout(Path file) throws IOException {
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            int space = line.indexOf(' ');
            String kind = line.substring(0, space), data = line.substring(space + 1).trim();
            String[] f = data.split(";", -1);
            switch (kind) {
                case "loco": {
                    Loco l = new Loco();
                    l.id = Integer.parseInt(f[0]);
                    l.name = f[1];
                    l.dnr = Integer.parseInt(f[2]);
                    l.fddnr = Integer.parseInt(f[3]);
                    l.descr = f[4];
                    l.vFwd = Double.parseDouble(f[5]);
                    l.vBwd = Double.parseDouble(f[6]);
                    readIcons(f[7], l.icons);
                    readIcons(f[8], l.fdIcons);
                    locos.put(l.id, l);
                    break;
                }
                case "plan":
                    maxX = Integer.parseInt(f[0]);
                    maxY = Integer.parseInt(f[1]);
                    break;
                case "cell": {
                    String key = f[0] + ";" + f[1];
                    cells.put(key, f);
                    int main = Integer.parseInt(f[3]);
                    if (f[2].equals("R") && main >= 3000 && main <= 3002) {
                        Block b = new Block();
                        b.lok = Integer.parseInt(f[4]);
                        b.direction = 2;
                        if (f.length > 11)
                            b.lock = f[11];
                        blocks.put(key, b);
                    }
                    break;
                }
                case "ma":
                    articles.add(f);
                    break;
                case "route":
                    routes.add(f);
                    break;
                case "rmk":
                    modules.put(Integer.parseInt(f[0]), f);
                    break;
                case "task":
                    tasks.put(f[0], data);
                    break;
                case "log":
                    log.add(data);
                    break;
                case "clock":
                    clockStart = Long.parseLong(f[0]);
                    clockFactor = Integer.parseInt(f[1]);
                    break;
                case "automatic":
                    automatic = Integer.parseInt(f[0]);
                    break;
                default:
                    throw new IOException("unknown record: " + line);
            }
        }
    }

    static void readIcons(String list, int[] icons) {
        String[] s = list.split(",");
        for (int i = 0; i < s.length && i < 32; i++)
            if (!s[i].isBlank())
                icons[i] = Integer.parseInt(s[i].trim());
    }

    // ---- connection --------------------------------------------------------------------------

    void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Client c = new Client(serverSocket.accept());
                clients.add(c);
                Thread t = new Thread(() -> serve(c), "rail-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    void serve(Client c) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(c.socket.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (!line.startsWith("[") || !line.endsWith("]"))
                    continue;
                received.add(line);
                String body = line.substring(1, line.length() - 1);
                String[] parts = body.split(" ", 3);
                if (parts[0].equals("Command") && parts.length > 1)
                    synchronized (this) {
                        command(c, parts[1], parts.length > 2 ? parts[2] : "");
                    }
            }
        } catch (IOException e) {
            // the app closed the connection
        } finally {
            if (c.clockTask != null)
                c.clockTask.cancel(false);
            clients.remove(c);
        }
    }

    static String reply(String name, String param) {
        return "[Reply " + name + (param.isEmpty() ? "" : " " + param) + "]";
    }

    static String event(String name, String param) {
        return "[Event " + name + (param.isEmpty() ? "" : " " + param) + "]";
    }

    static String stream(String name, byte[] data) {
        String base64 = Base64.getEncoder().encodeToString(data);
        return reply("Stream", base64.length() + ";" + name + ";" + base64);
    }

    void command(Client c, String name, String param) throws IOException {
        String[] p = param.split(";", -1);
        switch (name) {
            case "FuncIcons":
                c.send(stream("FuncIcons", funcIcons()));
                break;
            case "LogIcons":
                c.send(stream("LogIcons", logIcons()));
                break;
            case "LokList": {
                List<String> recs = new ArrayList<>();
                for (Loco l : locos.values())
                    recs.add(lokRecord(l));
                c.send(reply("LokList", String.join("|", recs)));
                break;
            }
            case "LokDescrList": {
                List<String> recs = new ArrayList<>();
                for (Loco l : locos.values())
                    recs.add(l.id + ";" + l.descr);
                c.send(reply("LokDescr", String.join("|", recs)));
                break;
            }
            case "GPlan": {
                List<String> records = new ArrayList<>();
                for (String key : cells.keySet())
                    records.add(cellRecord(key));
                c.planParts.clear();
                for (int i = 0; i < records.size(); i += PLAN_PART)
                    c.planParts.add(String.join("|", records.subList(i, Math.min(records.size(), i + PLAN_PART))));
                c.send(reply("GPlanStart", maxX + ";" + maxY));
                nextPlanPart(c);
                break;
            }
            case "GbPlanNext":
                nextPlanPart(c);
                break;
            case "MaList": {
                List<String> recs = new ArrayList<>();
                for (String[] a : articles)
                    recs.add(String.join(";", a));
                c.send(reply("MaClear", ""));
                c.send(reply("MaList", String.join("|", recs)));
                break;
            }
            case "GbSymbols": {
                byte[] sheet = symbolSheet();
                c.symbolChunks.clear();
                for (int i = 0; i < sheet.length; i += SYMBOL_CHUNK)
                    c.symbolChunks.add(Arrays.copyOfRange(sheet, i, Math.min(sheet.length, i + SYMBOL_CHUNK)));
                c.send(stream("GbSymbolsStart", c.symbolChunks.remove(0)));
                break;
            }
            case "GbSymbolsNext":
                if (c.symbolChunks.isEmpty())
                    c.send(reply("GbSymbolsEnd", ""));
                else
                    c.send(stream("GbSymbolsNext", c.symbolChunks.remove(0)));
                break;
            case "LokPicture": {
                Loco l = locos.get(Integer.parseInt(p[0]));
                if (l != null)
                    c.send(stream("LokPicture#" + l.id, picture(Integer.parseInt(p[1]), Integer.parseInt(p[2]), colour(l.id), l.name)));
                break;
            }
            case "SysStatus":
                c.send(reply(go ? "Go" : "Stop", ""));
                break;
            case "Go":
            case "Stop":
                go = name.equals("Go");
                send(event(name, ""));
                addLog(go ? 1 : 2, go ? "Fahrbetrieb freigegeben" : "Nothalt");
                break;
            case "ClockIntervall": {
                if (c.clockTask != null)
                    c.clockTask.cancel(false);
                int seconds = Integer.parseInt(p[0]);
                if (seconds > 0)
                    c.clockTask = timer.scheduleAtFixedRate(() -> c.send(event("Clock", clock())), 0, seconds, TimeUnit.SECONDS);
                break;
            }
            case "AutomatikState":
                c.send(reply("AutomatikState", String.valueOf(automatic)));
                break;
            case "AutomatikStart":
            case "AutomatikStop":
                if (automatic == 1 || automatic == 2) {
                    automatic = name.equals("AutomatikStart") ? 2 : 1;
                    send(event("AutomatikState", String.valueOf(automatic)));
                }
                break;
            case "TaskEnable":
                c.tasksEnabled = true;
                for (String t : tasks.values())
                    c.send(event("NewTask", t));
                break;
            case "SetTaskDone":
                if (tasks.remove(p[0]) != null)
                    for (Client o : clients)
                        if (o.tasksEnabled)
                            o.send(event("RemoveTask", p[0]));
                break;
            case "PlanEnable":
                c.planEnabled = true;
                break;
            case "MaEnable":
                c.maEnabled = true;
                break;
            case "LokInfo": {
                Loco l = locos.get(Integer.parseInt(p[0]));
                if (l != null)
                    c.send(reply("LokInfo", lokInfo(l)));
                break;
            }
            case "LokState": {
                Loco l = locos.get(Integer.parseInt(p[0]));
                if (l != null)
                    c.send(reply("LokState", lokState(l)));
                break;
            }
            case "FDState": {
                Loco l = locos.get(Integer.parseInt(p[0]));
                if (l != null && l.fddnr > 0)
                    c.send(reply("FDState", fdState(l)));
                break;
            }
            case "LokSpeed":
            case "LokStop":
            case "LokDirection":
            case "LokFunction":
            case "FDFunction":
                locoCommand(name, p);
                break;
            case "MaDown":
                switchArticle(c, p[0] + ";" + p[1]);
                break;
            case "SetZugNr":
                setTrain(c, p);
                break;
            case "DeleteZugNr": {
                Block b = blocks.get(p[0] + ";" + p[1]);
                if (b != null && b.lok == Integer.parseInt(p[2])) {
                    b.lok = 0;
                    planUpdate(p[0] + ";" + p[1]);
                }
                break;
            }
            case "SetZNX":
            case "SetZNZ":
            case "SetZNNoBlock":
            case "ChgZNBlockDir": {
                String key = p[0] + ";" + p[1];
                Block b = blocks.get(key);
                if (b == null)
                    break;
                if (name.equals("SetZNX"))
                    b.lock = "X";
                else if (name.equals("SetZNZ"))
                    b.lock = "Z";
                else if (name.equals("SetZNNoBlock"))
                    b.lock = "";
                else if (b.lock.endsWith(">"))
                    b.lock = "<" + b.lock.charAt(0);
                else if (!b.lock.isEmpty())
                    b.lock = b.lock.replace("<", "") + ">";
                planUpdate(key);
                break;
            }
            case "CounterSet": {
                String key = p[0] + ";" + p[1];
                String[] cell = cells.get(key);
                if (cell != null && cell[2].equals("C")) {
                    cell[4] = p[2];
                    planUpdate(key);
                }
                break;
            }
            case "RouteList": {
                List<String> found = new ArrayList<>();
                for (String[] r : routes)
                    if ((r[3] + ";" + r[4] + ";" + r[5] + ";" + r[6]).equals(param))
                        found.add(r[0] + ";" + r[1] + ";" + r[2]);
                c.send(found.isEmpty() ? reply("NoRouteList", "") : reply("RouteList", String.join("|", found)));
                break;
            }
            case "SwitchRoute":
                for (String[] r : routes)
                    if (r[0].equals(p[0])) {
                        for (String s : r[7].trim().split(" ")) {
                            String[] sw = s.split(",");
                            setArticle(sw[0] + ";" + sw[1], Integer.parseInt(sw[2]));
                            locked.add(sw[0] + ";" + sw[1]);
                        }
                        addLog(3, "Fahrstraße " + r[1] + " gestellt");
                    }
                break;
            case "RMKSelect":
                c.rmkStart = Integer.parseInt(p[0]);
                c.rmkCount = Integer.parseInt(p[1]);
                for (int m = c.rmkStart; m < c.rmkStart + c.rmkCount; m++) {
                    String[] mod = modules.get(m);
                    c.send(event("RMKState", mod == null ? m + ";00;00" : String.join(";", mod)));
                }
                break;
            case "LogSelect": {
                int max = Integer.parseInt(p[0]);
                long last = Long.parseLong(p[1]);
                c.logEnabled = max > 0;
                if (!c.logEnabled)
                    break;
                List<String> newer = new ArrayList<>();
                for (String entry : log)
                    if (Long.parseLong(entry.split(";")[0]) > last)
                        newer.add(entry);
                for (String entry : newer.subList(Math.max(0, newer.size() - max), newer.size()))
                    c.send(reply("Log", entry));
                c.send(reply("LogComplete", ""));
                break;
            }
            default:
                // ExtFAZEnable, MaUp, MessageDone and the like need no answer
                break;
        }
    }

    void nextPlanPart(Client c) {
        if (c.planParts.isEmpty())
            c.send(reply("GPlanEnd", ""));
        else
            c.send(reply("GPlanPart", c.planParts.remove(0)));
    }

    String clock() {
        long now = clockStart + (System.currentTimeMillis() - clockBase) / 1000 * clockFactor;
        return (now % 604800) + ";" + clockFactor + ";1";
    }

    void addLog(int icon, String text) {
        long id = log.isEmpty() ? 1 : Long.parseLong(log.get(log.size() - 1).split(";")[0]) + 1;
        String entry = id + ";" + System.currentTimeMillis() / 1000 + ";" + icon + ";0;" + text;
        log.add(entry);
        for (Client c : clients)
            if (c.logEnabled)
                c.send(event("Log", entry));
    }

    // ---- locos -------------------------------------------------------------------------------

    static String lokRecord(Loco l) {
        return l.id + ";" + l.name + ";-;" + l.dnr + ";-;-;" + l.fddnr;
    }

    static String lokInfo(Loco l) {
        List<String> f = new ArrayList<>();
        f.add(String.valueOf(l.id));
        for (int i = 0; i < 29; i++) {
            f.add(String.valueOf(Math.round(l.vFwd * 1000 * i / 28)));
            f.add(String.valueOf(Math.round(l.vBwd * 1000 * i / 28)));
        }
        int[][] ranges = {{0, 17}, {17, 29}, {29, 32}};
        for (int[] r : ranges) {
            for (int i = r[0]; i < r[1]; i++)
                f.add(String.valueOf(l.icons[i]));
            for (int i = r[0]; i < r[1]; i++)
                f.add(String.valueOf(l.fdIcons[i]));
        }
        return String.join(";", f);
    }

    static String lokState(Loco l) {
        StringBuilder s = new StringBuilder(l.id + ";" + (l.forward ? "f" : "r") + ";" + l.sollG + ";" + l.istG + ";0");
        for (int v : l.f)
            s.append(';').append(v);
        return s.toString();
    }

    static String fdState(Loco l) {
        StringBuilder s = new StringBuilder(l.id + ";" + (l.forward ? "f" : "r"));
        for (int v : l.fd)
            s.append(';').append(v);
        return s.toString();
    }

    void locoCommand(String name, String[] p) {
        Loco l = locos.get(Integer.parseInt(p[0]));
        if (l == null)
            return;
        switch (name) {
            case "LokSpeed":
                l.sollG = l.istG = Integer.parseInt(p[1]);
                break;
            case "LokStop":
                l.sollG = l.istG = 0;
                break;
            case "LokDirection":
                l.forward = p.length > 1 ? p[1].equals("f") : !l.forward;
                l.sollG = l.istG = 0;
                break;
            case "LokFunction":
                l.f[Integer.parseInt(p[1])] = Integer.parseInt(p[2]);
                break;
            case "FDFunction":
                l.fd[Integer.parseInt(p[1])] = Integer.parseInt(p[2]);
                send(event("FDState", fdState(l)));
                return;
        }
        send(event("LokState", lokState(l)));
        if (!name.equals("LokFunction"))
            for (Map.Entry<String, Block> b : blocks.entrySet())
                if (b.getValue().lok == l.id)
                    for (Client c : clients)
                        if (c.planEnabled)
                            c.send(event("ZnUpdate", b.getKey() + ";" + (l.istG > 0 ? 1 : 0)));
    }

    // ---- switches and plan -------------------------------------------------------------------

    static int stateCount(String kind) {
        switch (kind) {
            case "U": return 18;
            case "D": case "M": case "V": return 3;
            case "K": case "k": case "L": return 4;
            default: return 2;
        }
    }

    void switchArticle(Client c, String key) {
        if (locked.contains(key)) {
            c.send(reply("MaLock", ""));
            return;
        }
        for (String[] a : articles)
            if ((a[0] + ";" + a[1]).equals(key))
                setArticle(key, Integer.parseInt(a[9]) % stateCount(a[7]) + 1);
    }

    void setArticle(String key, int state) {
        for (String[] a : articles)
            if ((a[0] + ";" + a[1]).equals(key)) {
                a[9] = String.valueOf(state);
                for (Client c : clients)
                    if (c.maEnabled)
                        c.send(event("MaCmd", key + ";" + state));
            }
        String[] cell = cells.get(key);
        if (cell != null) {
            cell[4] = String.valueOf(state);
            planUpdate(key);
        }
    }

    void planUpdate(String key) {
        for (Client c : clients)
            if (c.planEnabled)
                c.send(event("GPlanUpdate", cellRecord(key)));
    }

    /** The cell as the layout gives it, with a block's train and lock filled in. */
    String cellRecord(String key) {
        String[] f = cells.get(key).clone();
        Block b = blocks.get(key);
        if (b != null) {
            f[4] = String.valueOf(b.lok);
            int main = Integer.parseInt(f[3]);
            String number = b.lok == 0 ? "" : main == 3000 ? String.format("%04d", b.lok) : String.valueOf(b.lok);
            if (f.length > 5)
                f[5] = b.lok == 0 && !b.lock.isEmpty() ? b.lock : "0" + number;
            if (f.length > 12) {
                f[11] = b.lock;
                Loco l = locos.get(b.lok);
                f[12] = l == null ? "§0§0§0§0§0" : l.name + "§" + l.id + "§" + b.direction + "§0§16776960§0";
            }
        }
        return String.join(";", f);
    }

    void setTrain(Client c, String[] p) {
        String key = p[0] + ";" + p[1];
        Block b = blocks.get(key);
        int lok = Integer.parseInt(p[2]);
        if (b == null || !locos.containsKey(lok))
            return;
        String elsewhere = null;
        for (Map.Entry<String, Block> e : blocks.entrySet())
            if (e.getValue().lok == lok && !e.getKey().equals(key))
                elsewhere = e.getKey();
        String mode = p.length > 3 ? p[3] : "";
        if (mode.equals("PIC")) {
            if (elsewhere != null) {
                c.send(reply("SetZugNrUsed", key + ";" + lok));
                return;
            }
            boolean vertical = cells.get(key)[3].equals("3002");
            byte[] png = turnPicture(vertical);
            c.send(stream("ZugDirSel#" + (vertical ? 1 : 0) + "#8#2#" + p[0] + "#" + p[1] + "#" + lok + "#" + (b.lok == lok ? 1 : 0), png));
            return;
        }
        if (elsewhere != null) {
            blocks.get(elsewhere).lok = 0;
            planUpdate(elsewhere);
        }
        b.lok = lok;
        if (mode.equals("FORCE"))
            b.direction = Integer.parseInt(p[4]);
        planUpdate(key);
    }

    // ---- pictures ----------------------------------------------------------------------------

    static Color colour(int n) {
        return Color.getHSBColor((n * 0.13f) % 1f, 0.7f, 0.85f);
    }

    static byte[] png(BufferedImage image) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] picture(int width, int height, Color colour, String text) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(8, height / 3)));
        g.drawString(text, 4, height * 2 / 3);
        g.dispose();
        return png(image);
    }

    /** Icon n: off at (2 + 19(n-1), 1), on at (2 + 19(n-1), 20); on is lighter than off. */
    static byte[] funcIcons() {
        BufferedImage image = new BufferedImage(19 * FUNC_ICONS, 38, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int n = 1; n <= FUNC_ICONS; n++) {
            Color c = colour(n);
            g.setColor(c.darker().darker());
            g.fillRect(2 + 19 * (n - 1), 1, 16, 16);
            g.setColor(c.brighter());
            g.fillRect(2 + 19 * (n - 1), 20, 16, 16);
        }
        g.dispose();
        return png(image);
    }

    static byte[] logIcons() {
        BufferedImage image = new BufferedImage(16, 16 * LOG_ICONS, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int n = 1; n <= LOG_ICONS; n++) {
            g.setColor(colour(n + 40));
            g.fillOval(1, 16 * (n - 1) + 1, 14, 14);
        }
        g.dispose();
        return png(image);
    }

    /**
     * Symbol (col, row) is the 16 x 16 at (17 col + 1, 17 row + 1). A column is a track kind
     * drawn as a line in its own colour; the row, a switch's state, turns the line. Pixel (1, 1),
     * inside symbol (0, 0), is the background; symbol (23, 15) stays empty.
     */
    static byte[] symbolSheet() {
        Color background = new Color(0x263238);
        BufferedImage image = new BufferedImage(17 * SYMBOL_COLUMNS + 1, 17 * SYMBOL_ROWS + 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (int col = 0; col < SYMBOL_COLUMNS; col++)
            for (int row = 0; row < SYMBOL_ROWS; row++) {
                int x = 17 * col + 1, y = 17 * row + 1;
                g.setColor(background);
                g.fillRect(x, y, 16, 16);
                if (col == 0 || (col == 23 && row == 15))
                    continue;
                g.setColor(colour(col));
                g.fillRect(x, y + 6, 16, 4);
                if (row % 2 == 0)
                    g.fillPolygon(new int[]{x + 4, x + 16, x + 16}, new int[]{y + 8, y, y + 4}, 3);
            }
        g.dispose();
        return png(image);
    }

    static byte[] turnPicture(boolean vertical) {
        BufferedImage image = new BufferedImage(vertical ? 60 : 120, vertical ? 120 : 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x2E7D32));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new Color(0x1565C0));
        if (vertical)
            g.fillRect(0, 60, 60, 60);
        else
            g.fillRect(60, 0, 60, 60);
        g.dispose();
        return png(image);
    }
}
