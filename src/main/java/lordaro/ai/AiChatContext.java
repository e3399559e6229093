/*
 * Holds the settings for one AI chat exchange and lets callers register callback-backed tools on
 * it. Lombok generates the accessors, equals, hashCode and toString for both the outer class and
 * the nested tool class. The tool list is kept in the order in which tools are added.
 */
package lordaro.ai;

import lordaro.util.Callback;
import lordaro.util.CallbackWithReturn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class AiChatContext {
  private String url;
  private String token;
  private String model;
  private Double temperature;
  private Integer maxTokens;
  private String duration;
  private String systemPrompt;
  private String memoryId;
  private String userMessage;
  private CallbackWithReturn onGetMessages;
  private Callback onUpdateMessages;
  private Callback onDeleteMessage;
  private List<AiCallbackTool> tools = new ArrayList<>();

  /**
   * Ignores a call with a null callback and fills in defaults otherwise. For example, with two
   * tools already present, a blank name becomes "tool_3" and the description becomes "Execute
   * callback tool_3".
   */
  public void addTool(
      String name,
      String description,
      Map<String, String> parameterDocs,
      CallbackWithReturn callback) {
    if (callback == null) {
      return;
    }

    // The generated setter can set the list to null, so it is recreated here before it is used.
    if (tools == null) {
      tools = new ArrayList<>();
    }

    String toolName = name != null && !name.isBlank() ? name : "tool_" + (tools.size() + 1);
    String toolDescription =
        description != null && !description.isBlank()
            ? description
            : "Execute callback " + toolName;
    // A null map becomes an empty ordered map, and a non-null map is stored by reference.
    Map<String, String> docs =
        parameterDocs == null ? new LinkedHashMap<>() : parameterDocs;

    tools.add(new AiCallbackTool(toolName, toolDescription, docs, callback));
  }

  @Data
  @AllArgsConstructor
  @NoArgsConstructor
  public static class AiCallbackTool {
    private String name;
    private String description;
    private Map<String, String> parameterDocs = new LinkedHashMap<>();
    private CallbackWithReturn callback;
  }
}
