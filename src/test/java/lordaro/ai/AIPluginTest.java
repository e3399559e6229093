/*
 * Runs the plug-in's blocks end to end against one local chat-completions server, started once
 * before all tests and stopped after them. Each test builds its own context through the helper, so
 * tools and memory handlers are not shared between tests. The server answers by describing the
 * request it received, so each expected string shows what the plug-in sent: the model, the first
 * system message, the number of user messages, the last user text, or the echoed tool results. The
 * memory tests also record what the get and update handlers receive.
 */
package lordaro.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import lordaro.Var;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import openai.ChatCompletionsServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AIPluginTest {
  private static ChatCompletionsServer server;

  @BeforeAll
  static void startServer() throws Exception {
    server = ChatCompletionsServer.start(0);
  }

  @AfterAll
  static void stopServer() {
    server.stop();
  }

  /**
   * Fixes the URL, token, timeout and the 0.1 value, leaving model, max tokens and system prompt
   * to each test. Null is wrapped as a Var too, so a test can pass it for an unset setting.
   */
  private static Var context(Object model, Object maxTokens, Object systemPrompt) {
    return AIPlugin.configContext(
        Var.valueOf(server.baseUrl()), Var.valueOf("test-token"), Var.valueOf(model),
        Var.valueOf("PT10S"), Var.valueOf(0.1), Var.valueOf(maxTokens), Var.valueOf(systemPrompt));
  }

  /**
   * Keeps only the "text" entry of the result map, which is the answer the server produced.
   */
  private static String chat(Var context, String message) throws Exception {
    return (String) AIPlugin.chat(context, Var.valueOf(message)).getObjectAsMap().get("text");
  }

  @Test
  void chatSendsTheContextSettingsAndReturnsTheResultMap() throws Exception {
    Map result = AIPlugin.chat(context("test-model", 5, "Be brief"), Var.valueOf("hello there"))
        .getObjectAsMap();

    // The full description, "test-model | system: Be brief | users: 1 | last: hello there", is
    // twelve words. Max tokens 5 makes the server keep only the first five, which is what this
    // checks.
    assertEquals("test-model | system: Be brief", result.get("text"));
    assertTrue(result.get("id") instanceof String);
    assertTrue(result.get("duration") instanceof Long);
    assertTrue(result.containsKey("memoryId"));
  }

  @Test
  void emptyOrNullSettingsFallBackToChatDefaults() throws Exception {
    // The echo shows the defaults the plug-in applies: model gpt-3.5-turbo, no system message
    // ("-"), and no cut, since the whole description comes back.
    assertEquals("gpt-3.5-turbo | system: - | users: 1 | last: hi",
        chat(context("", null, ""), "hi"));
  }

  @Test
  void chatRefusesMissingContextMessageOrToken() {
    Var noToken = AIPlugin.configContext(Var.valueOf(server.baseUrl()), Var.valueOf(""),
        Var.valueOf(null), Var.valueOf(null), Var.valueOf(null), Var.valueOf(null), Var.valueOf(null));

    // The second case uses the noToken context with an empty message and fails with the message
    // error, so the message is checked before the token. A null context fails before either check.
    assertEquals("Context is required",
        assertThrows(Exception.class, () -> AIPlugin.chat(Var.valueOf(null), Var.valueOf("hi")))
            .getMessage());
    assertEquals("Message is required",
        assertThrows(Exception.class, () -> AIPlugin.chat(noToken, Var.valueOf(""))).getMessage());
    assertEquals("Token is required",
        assertThrows(Exception.class, () -> AIPlugin.chat(noToken, Var.valueOf("hi"))).getMessage());
  }

  @Test
  void toolCallRunsTheCallbackWithTheModelsArguments() throws Exception {
    Var context = context("test-model", null, null);
    List<Map> calls = new ArrayList<>();
    // A TreeMap fixes the property order as first, rest. The server fills properties in the order
    // they appear in the request, and Map.of has no defined order. "join a b c" therefore gives
    // first = "a" and rest = "b c", so the callback returns "b c-a".
    AIPlugin.createTool(context, Var.valueOf("join"), Var.valueOf("Joins two words"),
        Var.valueOf(new TreeMap<>(Map.of("first", "First word", "rest", "The rest"))), arguments -> {
          Map map = arguments.getObjectAsMap();
          calls.add(map);
          return Var.valueOf(map.get("rest") + "-" + map.get("first"));
        });

    assertEquals("test-model | tool results: b c-a", chat(context, "join a b c"));
    // The callback ran exactly once, with plain string values taken from the model's arguments.
    assertEquals(List.of(Map.of("first", "a", "rest", "b c")), calls);
  }

  @Test
  void unnamedToolWithoutDocsTakesOneInput() throws Exception {
    Var context = context("test-model", null, null);
    // Neither tool has docs. The second has an empty name and is reached as tool_2. With no
    // documented properties it gets the single property "input", which, being the only property,
    // takes every word after the tool name.
    AIPlugin.createTool(context, Var.valueOf("echo"), Var.valueOf(null), Var.valueOf(null), Var::valueOf);
    AIPlugin.createTool(context, Var.valueOf(""), Var.valueOf(null), Var.valueOf(null),
        arguments -> Var.valueOf(arguments.getObjectAsMap().get("input")));

    assertEquals("test-model | tool results: some words", chat(context, "tool_2 some words"));
  }

  @Test
  void unknownToolAndFailingCallbackAreReportedToTheModel() throws Exception {
    Var context = context("test-model", null, null);
    AIPlugin.createTool(context, Var.valueOf("fail"), Var.valueOf(null), Var.valueOf(null),
        arguments -> {
          throw new IllegalStateException("boom");
        });
    ((AiChatContext) context.getTypedObject(AiChatContext.class)).getTools()
        .add(new AiChatContext.AiCallbackTool("ghost", "No callback", Map.of(), null));

    // Neither failure ends the chat: the exception message and "Tool not found" are sent back as
    // tool results, and the server echoes them.
    assertEquals("test-model | tool results: Callback error: boom", chat(context, "fail now"));
    assertEquals("test-model | tool results: Tool not found", chat(context, "ghost now"));
  }

  @Test
  void memoryKeepsTheWholeHistoryAcrossChats() throws Exception {
    Var context = context("test-model", null, "Be brief");
    // Starts with one empty history. The get handler always returns the latest saved list and each
    // update appends a new one, so index 1 holds the list saved by the first chat and index 2 the
    // list saved by the second.
    List<List> stored = new ArrayList<>(List.of(List.of()));
    AIPlugin.manageMemory(context, Var.valueOf("m1"),
        id -> Var.valueOf(stored.get(stored.size() - 1)),
        messages -> stored.add(messages.getObjectAsList()), null);

    chat(context, "first");
    Map result = AIPlugin.chat(context, Var.valueOf("second")).getObjectAsMap();

    // "users: 2" shows that the second request carried the first exchange, loaded through the get
    // handler.
    assertEquals("test-model | system: Be brief | users: 2 | last: second", result.get("text"));
    assertEquals("m1", result.get("memoryId"));
    List<String> types = new ArrayList<>();
    for (Object message : stored.get(2)) {
      Map map = Var.valueOf(message).getObjectAsMap();
      types.add(map.get("type") + ":" + map.get("text"));
    }
    // The system message is stored once, at the head, and each answer follows its user message,
    // with the types SYSTEM, USER and AI.
    assertEquals(List.of("SYSTEM:Be brief", "USER:first",
        "AI:test-model | system: Be brief | users: 1 | last: first", "USER:second",
        "AI:test-model | system: Be brief | users: 2 | last: second"), types);
  }

  @Test
  void failingGetHandlerStopsTheChatBeforeTheHistoryIsOverwritten() throws Exception {
    Var context = context("test-model", null, "Be brief");
    List<Object> updates = new ArrayList<>();
    // The get handler throws, so the chat must fail and the update handler must never run; this
    // way no partial history replaces the stored one.
    AIPlugin.manageMemory(context, Var.valueOf("m2"), id -> {
      throw new IllegalStateException("store down");
    }, updates::add, null);

    assertThrows(RuntimeException.class, () -> chat(context, "hi"));
    assertEquals(List.of(), updates);
  }
}
