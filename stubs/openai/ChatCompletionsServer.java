// Stand-in for an OpenAI-compatible chat-completions API, for runs and tests on this machine. No
// model runs behind it: each answer is computed from the request.
package openai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers POST .../chat/completions on 127.0.0.1. A user message whose first word names an
 * offered tool gets a call to that tool, its properties filled in order with the words that
 * follow; tool results are echoed; any other request is described back. A text answer is cut to
 * max_tokens words.
 */
public final class ChatCompletionsServer {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final HttpServer server;
  private final AtomicInteger calls = new AtomicInteger();

  private ChatCompletionsServer(HttpServer server) {
    this.server = server;
  }

  // Port 0 takes a free port.
  public static ChatCompletionsServer start(int port) throws IOException {
    HttpServer httpServer =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    ChatCompletionsServer standIn = new ChatCompletionsServer(httpServer);
    httpServer.createContext("/", standIn::handle);
    httpServer.start();
    return standIn;
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!"POST".equals(exchange.getRequestMethod())
          || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
        send(exchange, 404, error("Unknown request", "unknown_url"));
        return;
      }

      String authorization = exchange.getRequestHeaders().getFirst("Authorization");
      // Any non-blank Bearer key passes here, whereas OpenAI rejects a key it does not know with
      // 401.
      if (authorization == null || !authorization.startsWith("Bearer ")
          || authorization.substring(7).isBlank()) {
        send(exchange, 401, error("Missing API key", "invalid_api_key"));
        return;
      }

      send(exchange, 200, answer(MAPPER.readTree(exchange.getRequestBody())));
    }
  }

  private ObjectNode answer(JsonNode request) {
    // Any model name is accepted and echoed in the reply, whereas OpenAI answers an unknown model
    // with an error.
    String model = request.path("model").asText();
    JsonNode messages = request.path("messages");
    JsonNode last = messages.path(messages.size() - 1);
    List<String> words = words(last.path("content").asText());

    JsonNode tool = null;
    if ("user".equals(last.path("role").asText()) && !words.isEmpty()) {
      for (JsonNode offered : request.path("tools")) {
        if (offered.path("function").path("name").asText().equals(words.get(0))) {
          tool = offered.path("function");
        }
      }
    }

    ObjectNode message = MAPPER.createObjectNode().put("role", "assistant");
    String finishReason = "stop";
    int completionWords;
    if (tool != null) {
      message.putNull("content");
      ObjectNode call = message.putArray("tool_calls").addObject();
      call.put("id", "call_" + calls.incrementAndGet()).put("type", "function");
      call.putObject("function")
          .put("name", tool.path("name").asText())
          .put("arguments", arguments(tool, words.subList(1, words.size())).toString());
      finishReason = "tool_calls";
      completionWords = words.size();
    } else {
      List<String> answer = words(describe(model, messages));
      int maxTokens = request.path("max_tokens").asInt(Integer.MAX_VALUE);
      if (answer.size() > maxTokens) {
        answer = answer.subList(0, maxTokens);
        finishReason = "length";
      }
      message.put("content", String.join(" ", answer));
      completionWords = answer.size();
    }

    // Usage counts words here, and for a tool call the completion count is the number of words in
    // the user message, whereas OpenAI counts tokens of its tokenizer.
    int promptWords = 0;
    for (JsonNode sent : messages) {
      promptWords += words(sent.path("content").asText()).size();
    }

    ObjectNode response = MAPPER.createObjectNode()
        .put("id", "chatcmpl-" + UUID.randomUUID())
        .put("object", "chat.completion")
        .put("created", System.currentTimeMillis() / 1000)
        .put("model", model);
    ObjectNode choice = response.putArray("choices").addObject().put("index", 0);
    choice.set("message", message);
    choice.put("finish_reason", finishReason);
    response.putObject("usage")
        .put("prompt_tokens", promptWords)
        .put("completion_tokens", completionWords)
        .put("total_tokens", promptWords + completionWords);
    return response;
  }

  // The last property takes all the remaining words.
  private static ObjectNode arguments(JsonNode tool, List<String> words) {
    List<String> names = new ArrayList<>();
    tool.path("parameters").path("properties").fieldNames().forEachRemaining(names::add);

    ObjectNode arguments = MAPPER.createObjectNode();
    for (int i = 0; i < names.size() && i < words.size(); i++) {
      arguments.put(
          names.get(i),
          i == names.size() - 1 ? String.join(" ", words.subList(i, words.size())) : words.get(i));
    }
    return arguments;
  }

  private static String describe(String model, JsonNode messages) {
    LinkedList<String> toolResults = new LinkedList<>();
    int i = messages.size() - 1;
    while (i >= 0 && "tool".equals(messages.get(i).path("role").asText())) {
      toolResults.addFirst(messages.get(i--).path("content").asText());
    }
    if (!toolResults.isEmpty()) {
      return model + " | tool results: " + String.join("; ", toolResults);
    }

    String system = "-";
    int users = 0;
    String lastUser = "";
    for (JsonNode message : messages) {
      String role = message.path("role").asText();
      if ("system".equals(role) && "-".equals(system)) {
        system = message.path("content").asText();
      } else if ("user".equals(role)) {
        users++;
        lastUser = message.path("content").asText();
      }
    }
    return model + " | system: " + system + " | users: " + users + " | last: " + lastUser;
  }

  private static List<String> words(String text) {
    return text.isBlank() ? List.of() : Arrays.asList(text.trim().split("\\s+"));
  }

  private static ObjectNode error(String message, String code) {
    ObjectNode body = MAPPER.createObjectNode();
    body.putObject("error")
        .put("message", message)
        .put("type", "invalid_request_error")
        .putNull("param")
        .put("code", code);
    return body;
  }

  private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
    byte[] bytes = MAPPER.writeValueAsBytes(body);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }
}
