// Does the host's part for a try of the plug-in: starts the stand-in chat-completions server and
// calls the blocks against it.
package lordaro.ai;

import lordaro.Var;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import openai.ChatCompletionsServer;

public class AIPluginExample {
  /**
   * Key under which the example keeps the stored history. The update handler below ignores the id
   * it is handed and always writes under this key, and the loop at the end reads the history back
   * from here.
   */
  private static final String MEMORY_ID = "example";

  public static void main(String[] args) throws Exception {
    // baseUrl reads the port the server actually bound, so the context below targets whichever
    // free port it got.
    ChatCompletionsServer server = ChatCompletionsServer.start(0);
    try {
      Var context = AIPlugin.configContext(
          Var.valueOf(server.baseUrl()),
          Var.valueOf("example-token"),
          Var.valueOf("example-model"),
          Var.valueOf("PT30S"),
          Var.valueOf(0.2),
          Var.valueOf(50),
          Var.valueOf("You answer briefly."));

      // With one documented property, the server puts every word after the tool name into "text".
      // So "upper hello world" becomes a call with text = "hello world", the callback answers
      // "HELLO WORLD", and the server echoes that result in its reply.
      AIPlugin.createTool(
          context,
          Var.valueOf("upper"),
          Var.valueOf("Upper-cases a text"),
          Var.valueOf(Map.of("text", "The text to upper-case")),
          arguments -> Var.valueOf(
              String.valueOf(arguments.getObjectAsMap().get("text")).toUpperCase()));

      Map<String, List<?>> histories = new HashMap<>();
      AIPlugin.manageMemory(
          context,
          Var.valueOf(MEMORY_ID),
          id -> Var.valueOf(histories.get(id.getObjectAsString())),
          messages -> histories.put(MEMORY_ID, messages.getObjectAsList()),
          id -> histories.remove(id.getObjectAsString()));

      // Prints the block's whole result map, not only its text. The second chat names no tool, so
      // the server's reply describes the request instead of calling one.
      System.out.println("First answer: " + AIPlugin.chat(context, Var.valueOf("upper hello world")));
      System.out.println("Second answer: " + AIPlugin.chat(context, Var.valueOf("Thank you")));
      System.out.println("Stored history:");
      for (Object message : histories.get(MEMORY_ID)) {
        System.out.println("  " + message);
      }
    } finally {
      // Stops the server even when a block throws, so its listener does not outlive the run.
      server.stop();
    }
  }
}
