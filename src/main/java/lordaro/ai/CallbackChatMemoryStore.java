/*
 * Adapts langchain4j's ChatMemoryStore to three caller-supplied callbacks, with each message
 * passed as a map holding a "type" key plus text and tool fields. On load, getMessages turns the
 * callback's list of maps back into messages. On store, updateMessages turns every message into
 * such a map and hands the whole list to the callback in one call. Failures from the callbacks or
 * from conversion are rethrown as RuntimeException.
 */
package lordaro.ai;

import lordaro.Var;
import lordaro.util.Callback;
import lordaro.util.CallbackWithReturn;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.store.memory.chat.ChatMemoryStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallbackChatMemoryStore implements ChatMemoryStore {
  private static final Logger LOGGER = LoggerFactory.getLogger(CallbackChatMemoryStore.class);

  private final CallbackWithReturn onGetMessages;
  private final Callback onUpdateMessages;
  private final Callback onDeleteMessage;
  /**
   * Converted with String.valueOf before each use, so a null id reaches the callbacks as "null".
   */
  private final Object memoryId;

  public CallbackChatMemoryStore(
      CallbackWithReturn onGetMessages,
      Callback onUpdateMessages,
      Callback onDeleteMessage,
      Object memoryId) {
    this.onGetMessages = onGetMessages;
    this.onUpdateMessages = onUpdateMessages;
    this.onDeleteMessage = onDeleteMessage;
    this.memoryId = memoryId;
  }

  // Loads and stores always use the memory id given at construction.
  @Override
  public List<ChatMessage> getMessages(Object ignored) {
    String id = String.valueOf(memoryId);

    try {
      // A failed load is logged and rethrown unchecked, so the next update can't overwrite the
      // stored history with only the new messages.
      Var loaded = onGetMessages.call(Var.valueOf(id));
      return toChatMessages(loaded);
    } catch (Exception e) {
      LOGGER.error("Error loading memory for {}", id, e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Every message map is stamped with the stored id. If any conversion fails, the method throws
   * before the update callback is called, so the callback never sees a partial list.
   */
  @Override
  public void updateMessages(Object ignored, List<ChatMessage> messages) {
    String id = String.valueOf(memoryId);

    LinkedList<Var> list = new LinkedList<>();
    for (ChatMessage message : messages) {
      try {
        list.add(Var.valueOf(toPersistableMessage(id, message)));
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    try {
      onUpdateMessages.call(Var.valueOf(list));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Unlike loads and stores, this method uses its argument rather than the stored id. With no
   * delete callback set, it does nothing.
   */
  public void deleteMessages(Object memoryId) {
    String id = String.valueOf(memoryId);

    if (onDeleteMessage == null) {
      return;
    }

    try {
      onDeleteMessage.call(Var.valueOf(id));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * A null or empty result yields an empty list. Entries that are not non-empty maps, or whose
   * type is not recognised, are dropped.
   */
  private static List<ChatMessage> toChatMessages(Var loadedMessages) {
    ArrayList<ChatMessage> result = new ArrayList<>();
    if (loadedMessages == null || loadedMessages.isEmptyOrNull()) {
      return result;
    }

    List rawList = loadedMessages.getObjectAsList();

    for (Object rawItem : rawList) {
      Map item =
          Var.valueOf(rawItem).getObjectAsMap();
      if (item == null || item.isEmpty()) {
        continue;
      }

      ChatMessage chatMessage = toChatMessage(item);
      if (chatMessage != null) {
        result.add(chatMessage);
      }
    }

    return result;
  }

  /**
   * The type is matched without regard to case against the enum names that toPersistableMessage
   * writes. A missing or unknown type returns null, and the caller skips that entry.
   */
  private static ChatMessage toChatMessage(Map messageData) {
    String type = stringValue(messageData.get("type"));
    if (type == null || type.isBlank()) {
      return null;
    }

    if ("SYSTEM".equalsIgnoreCase(type)) {
      return SystemMessage.from(stringValue(messageData.get("text")));
    }

    if ("USER".equalsIgnoreCase(type)) {
      return UserMessage.from(stringValue(messageData.get("text")));
    }

    if ("AI".equalsIgnoreCase(type)) {
      String text = stringValue(messageData.get("text"));
      List<ToolExecutionRequest> requests =
          toToolExecutionRequests(messageData.get("toolExecutionRequests"));

      // An absent or empty request list rebuilds a plain AI message with text only.
      return requests.isEmpty()
          ? AiMessage.from(text)
          : AiMessage.from(text, requests);
    }

    if ("TOOL_EXECUTION_RESULT".equalsIgnoreCase(type)) {
      return ToolExecutionResultMessage.from(
          stringValue(messageData.get("id")),
          stringValue(messageData.get("toolName")),
          stringValue(messageData.get("text")));
    }

    return null;
  }

  /**
   * A null input gives an empty list. Each non-empty map becomes one request, built from its id,
   * name and arguments.
   */
  private static List<ToolExecutionRequest> toToolExecutionRequests(Object rawRequests) {
    ArrayList<ToolExecutionRequest> result = new ArrayList<>();
    if (rawRequests == null) {
      return result;
    }

    List requestList =
        Var.valueOf(rawRequests).getObjectAsList();

    for (Object rawRequest : requestList) {
      Map requestMap =
          Var.valueOf(rawRequest).getObjectAsMap();
      if (requestMap == null || requestMap.isEmpty()) {
        continue;
      }

      result.add(
          ToolExecutionRequest.builder()
              .id(stringValue(requestMap.get("id")))
              .name(stringValue(requestMap.get("name")))
              .arguments(stringValue(requestMap.get("arguments")))
              .build());
    }

    return result;
  }

  /**
   * For example, a user message "hi" under id "42" becomes {memoryId: "42", type: "USER", text:
   * "hi"}.
   */
  private static Map<String, Object> toPersistableMessage(String memoryId, ChatMessage message) {
    LinkedHashMap<String, Object> data = new LinkedHashMap<>();
    data.put("memoryId", memoryId);
    data.put("type", message.type().name());

    if (message instanceof SystemMessage systemMessage) {
      data.put("text", systemMessage.text());
      return data;
    }

    if (message instanceof UserMessage userMessage) {
      data.put("text", userMessage.singleText());
      return data;
    }

    if (message instanceof ToolExecutionResultMessage toolResultMessage) {
      data.put("id", toolResultMessage.id());
      data.put("toolName", toolResultMessage.toolName());
      data.put("text", toolResultMessage.text());
      return data;
    }

    // An AI message always gets a request list, even an empty one, which toChatMessage reads back
    // to choose between the two AiMessage forms.
    if (message instanceof AiMessage aiMessage) {
      data.put("text", aiMessage.text());

      ArrayList<Map<String, Object>> requests = new ArrayList<>();
      for (ToolExecutionRequest request : aiMessage.toolExecutionRequests()) {
        LinkedHashMap<String, Object> requestData = new LinkedHashMap<>();
        requestData.put("id", request.id());
        requestData.put("name", request.name());
        requestData.put("arguments", request.arguments());
        requests.add(requestData);
      }

      data.put("toolExecutionRequests", requests);
      return data;
    }

    // Any other type is stored with toString as its text. On load it is dropped, because
    // toChatMessage handles only four type names.
    data.put("text", message.toString());
    return data;
  }

  /**
   * An empty-or-null Var maps to null, and any other object maps to its toString.
   */
  private static String stringValue(Object value) {
    if (value == null) {
      return null;
    }

    if (value instanceof Var) {
      return ((Var) value).isEmptyOrNull() ? null : ((Var) value).getObjectAsString();
    }

    return value.toString();
  }
}
