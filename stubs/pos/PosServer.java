// Stand-in for the point-of-sale server (a server that can't be had): serves
// POST /api/owner/chat/phone on 127.0.0.1 as SmsBridgeService uses it. Jobs come from a JSON file
// named at its start, each handed out once; every report it gets is printed.
// Run: PosServer <port> <jobs.json> [deviceId]
package pos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PosServer {
  /** Each request body that carried a token, in the order received. */
  public final List<JSONObject> reports = new CopyOnWriteArrayList<>();
  private final JSONArray jobs;
  private final HttpServer http;
  private String served;
  private int next = 0;

  /** Serves jobs to the device served (null: the first device that reports). */
  public PosServer(int port, JSONArray jobs, String served) throws IOException {
    this.jobs = jobs;
    this.served = served;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/api/owner/chat/phone", this::handle);
    http.start();
  }

  public int port() { return http.getAddress().getPort(); }

  public void stop() { http.stop(0); }

  private synchronized void handle(HttpExchange ex) throws IOException {
    try {
      serve(ex);
    } catch (JSONException e) {
      reply(ex, 400, new JSONObject());
    }
  }

  private void serve(HttpExchange ex) throws IOException, JSONException {
    String auth = ex.getRequestHeaders().getFirst("Authorization");
    if (!"POST".equals(ex.getRequestMethod()) || auth == null || !auth.startsWith("Bearer ")) {
      reply(ex, 401, new JSONObject());
      return;
    }
    JSONObject req = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    reports.add(req);
    String device = req.optString("deviceId");
    System.out.println("report from " + device + ": want " + req.optInt("want") + ", sentToday "
      + req.optInt("sentToday") + ", battery " + req.opt("battery") + ", pushToken " + req.optString("pushToken"));
    JSONArray results = req.optJSONArray("results");
    for (int i = 0; results != null && i < results.length(); i++) {
      JSONObject r = results.getJSONObject(i);
      System.out.println("  " + r.optString("id") + " " + r.optString("status")
        + (r.has("error") ? " error: " + r.optString("error") : "")
        + (r.has("simSlot") ? " via SIM " + r.opt("simSlot") + " " + r.optString("carrierName") : ""));
    }
    if (device.isEmpty()) {
      reply(ex, 200, new JSONObject().put("success", false).put("error", "deviceId missing"));
      return;
    }
    if (served == null) served = device;
    boolean replaced = !served.equals(device);
    JSONArray out = new JSONArray();
    while (!replaced && out.length() < req.optInt("want") && next < jobs.length()) out.put(jobs.get(next++));
    reply(ex, 200, new JSONObject().put("success", true).put("replaced", replaced).put("jobs", out));
  }

  private static void reply(HttpExchange ex, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", "application/json");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(bytes);
    }
  }

  public static void main(String[] args) throws Exception {
    JSONArray jobs = new JSONArray(Files.readString(Paths.get(args[1])));
    PosServer server = new PosServer(Integer.parseInt(args[0]), jobs, args.length > 2 ? args[2] : null);
    System.out.println("serving " + jobs.length() + " jobs on http://127.0.0.1:" + server.port());
  }
}
