/*
 * Builds an OpenAI-compatible chat context, attaches callback tools and memory handlers to it, and
 * runs a chat turn with it. configContext creates the AiChatContext object; createTool and
 * manageMemory change that same object in place. chat then reads it to build the model, load any
 * stored history, send the user message, and answer tool requests for up to five rounds. Tools and
 * memory handlers therefore take effect only if they are attached before chat is called.
 */
package lordaro.ai;

import com.fasterxml.jackson.databind.ObjectMapper;

import lordaro.LordaroMetaData;
import lordaro.ParamMetaData;
import lordaro.Var;
import lordaro.util.Callback;
import lordaro.util.CallbackWithReturn;
import lordaro.util.Operations;

import dev.langchain4j.agent.tool.ToolExecutionRequest;
import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.ToolExecutionResultMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.request.json.JsonObjectSchema;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.store.memory.chat.ChatMemoryStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static lordaro.LordaroMetaData.ObjectType.*;

@LordaroMetaData(categoryName = "OpenAI API SDK")
public final class AIPlugin {

	private static final Logger LOGGER = LoggerFactory.getLogger(AIPlugin.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/**
	 * Caps the tool rounds in chat. If the model still asks for tools after five rounds, the fifth
	 * response is returned as it is.
	 */
	private static final int MAX_TOOL_ITERATIONS = 5;

	/**
	 * Each empty or null argument is stored as null, so chat later falls back to its defaults. The
	 * duration must be an ISO-8601 text such as "PT30S", because chat passes it to Duration.parse.
	 */
	@LordaroMetaData(name = "{{configContext}}", description = "{{configContextDescription}}", returnType = OBJECT)
	public static Var configContext(
			@ParamMetaData(type = STRING, description = "{{url}}") Var url,
			@ParamMetaData(type = STRING, description = "{{token}}") Var token,
			@ParamMetaData(type = STRING, description = "{{model}}") Var model,
			@ParamMetaData(type = STRING, description = "{{duration}}") Var duration,
			@ParamMetaData(type = DOUBLE, description = "{{temperature}}") Var temperature,
			@ParamMetaData(type = LONG, description = "{{maxTokens}}") Var maxTokens,
			@ParamMetaData(type = STRING, description = "{{systemPrompt}}") Var systemPrompt
	) {
		AiChatContext context = new AiChatContext();
		context.setUrl(url.isEmptyOrNull() ? null : url.getObjectAsString());
		context.setToken(token.isEmptyOrNull() ? null : token.getObjectAsString());
		context.setModel(model.isEmptyOrNull() ? null : model.getObjectAsString());
		context.setDuration(duration.isEmptyOrNull() ? null : duration.getObjectAsString());
		context.setTemperature(temperature.isEmptyOrNull() ? null : temperature.getObjectAsDouble());
		context.setMaxTokens(maxTokens.isEmptyOrNull() ? null : maxTokens.getObjectAsInt());
		context.setSystemPrompt(systemPrompt.isEmptyOrNull() ? null : systemPrompt.getObjectAsString());
		return Var.valueOf(context);
	}

	/**
	 * Runs one conversation turn and returns a map with the keys id, text, duration and memoryId.
	 * Validation failures are thrown as plain Exceptions before any model call is made.
	 */
	@LordaroMetaData(name = "{{chat}}", description = "{{chatDescription}}", returnType = STRING)
	public static Var chat(
			@ParamMetaData(type = OBJECT, description = "{{context}}") Var context,
			@ParamMetaData(type = STRING, description = "{{message}}") Var message
	) throws Exception {
		if (context.isEmptyOrNull()) {
			throw new Exception("Context is required");
		}

		if (message.isEmptyOrNull()) {
			throw new Exception("Message is required");
		}

		AiChatContext chatContext = (AiChatContext) context.getTypedObject(AiChatContext.class);

		if (chatContext == null || chatContext.getToken() == null || chatContext.getToken().isBlank()) {
			throw new Exception("Token is required");
		}

		LOGGER.info("Start Chat");
		long start = System.currentTimeMillis();

		// Defaults apply when a value is unset: temperature 0.5, 100 max tokens, gpt-3.5-turbo,
		// and a 60 second timeout. A non-ISO duration such as "30" makes Duration.parse throw a
		// DateTimeParseException.
		OpenAiChatModel.OpenAiChatModelBuilder chatModelBuilder = OpenAiChatModel.builder()
				.apiKey(chatContext.getToken())
				.temperature(chatContext.getTemperature() == null ? 0.5d : chatContext.getTemperature())
				.maxTokens(chatContext.getMaxTokens() == null ? 100 : chatContext.getMaxTokens())
				.modelName(
						chatContext.getModel() == null || chatContext.getModel().isBlank()
								? "gpt-3.5-turbo"
								: chatContext.getModel()
				)
				.timeout(
						chatContext.getDuration() == null || chatContext.getDuration().isBlank()
								? Duration.ofSeconds(60)
								: Duration.parse(chatContext.getDuration())
				);

		// Without a URL the builder keeps the library's default endpoint.
		if (chatContext.getUrl() != null && !chatContext.getUrl().isBlank()) {
			chatModelBuilder.baseUrl(chatContext.getUrl());
		}

		OpenAiChatModel chatModel = chatModelBuilder.build();

		// The id is trimmed, and a blank id turns memory off for this call.
		final String memoryId = chatContext.getMemoryId() == null ? null : chatContext.getMemoryId().trim();
		final boolean useMemory = memoryId != null && !memoryId.isBlank();
		final ChatMemoryStore chatMemoryStore = resolveChatMemoryStore(chatContext);

		// Stored history is copied into a new list, so later appends do not change the store's own
		// list.
		ArrayList<ChatMessage> messages = useMemory
				? new ArrayList<>(chatMemoryStore.getMessages(memoryId))
				: new ArrayList<>();

		// The system prompt is added only when the list is empty. In a stored conversation it is
		// sent on the first turn and then kept as part of the history.
		if (messages.isEmpty() && chatContext.getSystemPrompt() != null && !chatContext.getSystemPrompt().isBlank()) {
			messages.add(SystemMessage.from(chatContext.getSystemPrompt()));
		}

		UserMessage userMessage = UserMessage.from(message.getObjectAsString());
		messages.add(userMessage);

		// Both structures come from the same tool list. Because the callback map is keyed by name,
		// a later tool with a duplicate name replaces the earlier callback, while both
		// specifications are still sent.
		Map<String, CallbackWithReturn> toolCallbacks = buildToolCallbackMap(chatContext);
		List<ToolSpecification> toolSpecifications = buildToolSpecifications(chatContext);

		ChatResponse response = sendChat(chatModel, messages, toolSpecifications);

		// Run requested tools and resend until the model stops asking for them or the limit is reached
		if (!toolCallbacks.isEmpty()) {
			int iteration = 0;
			// The assistant message holding the requests is appended before the tool results,
			// because each result must follow the request it answers. If the model asks for tools
			// on every reply, five rounds run and the sixth response is used.
			while (response.aiMessage().hasToolExecutionRequests() && iteration < MAX_TOOL_ITERATIONS) {
				iteration++;
				messages.add(response.aiMessage());

				for (ToolExecutionRequest toolExecutionRequest : response.aiMessage().toolExecutionRequests()) {
					String toolResult = executeToolCallback(toolCallbacks, toolExecutionRequest);
					ToolExecutionResultMessage toolMessage = ToolExecutionResultMessage.from(toolExecutionRequest, toolResult);
					messages.add(toolMessage);
				}

				response = sendChat(chatModel, messages, toolSpecifications);
			}
		}

		// Only the final reply is appended here. Intermediate assistant messages and tool results
		// are already in messages, so they are persisted too.
		if (useMemory) {
			ArrayList<ChatMessage> updatedHistory = new ArrayList<>(messages);
			updatedHistory.add(response.aiMessage());
			chatMemoryStore.updateMessages(memoryId, updatedHistory);
		}

		long end = System.currentTimeMillis();

		HashMap<String, Object> map = new HashMap<>();
		// Without memory, a fresh UUID serves as the id and memoryId stays null. The duration is
		// wall-clock milliseconds and includes every tool round.
		map.put("id", memoryId != null && !memoryId.isBlank() ? memoryId : Operations.generateUUID());
		map.put("text", response.aiMessage().text());
		map.put("duration", end - start);
		map.put("memoryId", memoryId);

		Operations.audit(Var.valueOf("lordaro.ai"), Var.valueOf("Chat"), Var.valueOf("Response"), Var.valueOf(map));
		LOGGER.info("Finish Chat: {}", map);

		return Var.valueOf(map);
	}

	/**
	 * Appends a tool to the context. A tool whose name is empty gets no specification, because
	 * buildToolSpecifications skips blank names.
	 */
	@LordaroMetaData(name = "{{createTool}}", description = "{{createToolDescription}}", returnType = OBJECT)
	public static void createTool(
			@ParamMetaData(type = OBJECT, description = "{{context}}") Var context,
			@ParamMetaData(type = STRING, description = "{{toolName}}") Var name,
			@ParamMetaData(type = STRING, description = "{{toolDescription}}") Var description,
			@ParamMetaData(type = MAP, description = "{{toolParametersDocumentation}}") Var parameterDocs,
			@ParamMetaData(type = STATEMENTSENDERWITHRETURN, description = "{{callback}}") CallbackWithReturn callback
	) throws Exception {
		if (context.isEmptyOrNull()) {
			throw new Exception("Context is required");
		}

		if (callback == null) {
			throw new Exception("Callback is required");
		}

		AiChatContext chatContext = (AiChatContext) context.getTypedObject(AiChatContext.class);
		if (chatContext == null) {
			throw new Exception("Invalid context");
		}

		chatContext.addTool(
				name.isEmptyOrNull() ? null : name.getObjectAsString(),
				description.isEmptyOrNull() ? null : description.getObjectAsString(),
				toStringMap(parameterDocs),
				callback
		);
	}

	/**
	 * Overwrites the memory id and all three handlers each time it is called, so passing null
	 * clears them. A callback store is used only when both the get and update handlers are set.
	 */
	@LordaroMetaData(name = "{{manageMemory}}", description = "{{manageMemoryDescription}}", returnType = OBJECT)
	public static void manageMemory(
			@ParamMetaData(type = OBJECT, description = "{{context}}") Var context,
			@ParamMetaData(type = STRING, description = "{{memoryID}}") Var memoryId,
			@ParamMetaData(type = STATEMENTSENDERWITHRETURN, description = "{{onGetMessages}}") CallbackWithReturn onGetMessages,
			@ParamMetaData(type = STATEMENTSENDER, description = "{{onUpdateMessages}}") Callback onUpdateMessages,
			@ParamMetaData(type = STATEMENTSENDER, description = "{{onDeleteMessage}}") Callback onDeleteMessage
	) throws Exception {
		if (context.isEmptyOrNull()) {
			throw new Exception("Context is required");
		}

		AiChatContext chatContext = (AiChatContext) context.getTypedObject(AiChatContext.class);
		if (chatContext == null) {
			throw new Exception("Invalid context");
		}

		chatContext.setMemoryId(memoryId.isEmptyOrNull() ? null : memoryId.getObjectAsString());
		chatContext.setOnGetMessages(onGetMessages);
		chatContext.setOnUpdateMessages(onUpdateMessages);
		chatContext.setOnDeleteMessage(onDeleteMessage);
	}

	/**
	 * A LinkedHashMap keeps registration order. Tools without a callback are left out, so the
	 * model's requests for them resolve to "Tool not found".
	 */
	private static Map<String, CallbackWithReturn> buildToolCallbackMap(AiChatContext chatContext) {
		LinkedHashMap<String, CallbackWithReturn> callbacks = new LinkedHashMap<>();
		if (chatContext.getTools() == null) {
			return callbacks;
		}

		for (AiChatContext.AiCallbackTool tool : chatContext.getTools()) {
			if (tool != null && tool.getCallback() != null) {
				callbacks.put(tool.getName(), tool.getCallback());
			}
		}

		return callbacks;
	}

	/**
	 * Null tools and tools with a null or blank name are skipped. The model is never offered them.
	 */
	private static List<ToolSpecification> buildToolSpecifications(AiChatContext chatContext) {
		ArrayList<ToolSpecification> specs = new ArrayList<>();
		if (chatContext.getTools() == null) {
			return specs;
		}

		for (AiChatContext.AiCallbackTool tool : chatContext.getTools()) {
			if (tool == null || tool.getName() == null || tool.getName().isBlank()) {
				continue;
			}

			specs.add(ToolSpecification.builder()
					.name(tool.getName())
					.description(tool.getDescription())
					.parameters(buildToolParametersSchema(tool))
					.build());
		}

		return specs;
	}

	/**
	 * Every failure is returned as text instead of thrown, so the model sees the problem and chat
	 * keeps running. An unknown tool name gives "Tool not found". Null or blank arguments become
	 * an empty map; otherwise the JSON arguments are parsed into a map and passed to the callback.
	 */
	private static String executeToolCallback(Map<String, CallbackWithReturn> callbacks, ToolExecutionRequest request) {
		CallbackWithReturn callback = callbacks.get(request.name());
		if (callback == null) {
			return "Tool not found";
		}

		try {
			Map<String, Object> args = new LinkedHashMap<>();
			if (request.arguments() != null && !request.arguments().isBlank()) {
				args = MAPPER.readValue(request.arguments(), Map.class);
			}

			Var callbackReturn = callback.call(Var.valueOf(args));
			return normalizeToolResult(callbackReturn);
		} catch (Exception e) {
			LOGGER.error("Error executing tool callback {}", request.name(), e);
			return "Callback error: " + e.getMessage();
		}
	}

	/**
	 * Tool specifications are set only when at least one exists, so a tool-less request carries no
	 * tool list.
	 */
	private static ChatResponse sendChat(OpenAiChatModel chatModel, List<ChatMessage> messages, List<ToolSpecification> toolSpecifications) {
		ChatRequest.Builder requestBuilder = ChatRequest.builder().messages(messages);
		if (toolSpecifications != null && !toolSpecifications.isEmpty()) {
			requestBuilder.toolSpecifications(toolSpecifications);
		}

		return chatModel.chat(requestBuilder.build());
	}

	/**
	 * Every parameter is declared as a string property. With no docs, a single "input" property is
	 * offered, so the model still has an argument to fill.
	 */
	private static JsonObjectSchema buildToolParametersSchema(AiChatContext.AiCallbackTool tool) {
		JsonObjectSchema.Builder builder = JsonObjectSchema.builder();
		Map<String, String> parameterDocs = tool.getParameterDocs();

		if (parameterDocs == null || parameterDocs.isEmpty()) {
			builder.addStringProperty("input", "Input for callback");
			return builder.build();
		}

		for (Map.Entry<String, String> entry : parameterDocs.entrySet()) {
			String key = entry.getKey();
			if (key == null || key.isBlank()) {
				continue;
			}
			builder.addStringProperty(key, entry.getValue());
		}

		return builder.build();
	}

	/**
	 * Null keys are skipped, and the keys are converted with toString. Var values are unwrapped,
	 * and null or empty values become "". For example, {a: null} becomes {a: ""}.
	 */
	private static Map<String, String> toStringMap(Var value) {
		LinkedHashMap<String, String> result = new LinkedHashMap<>();
		if (value == null || value.isEmptyOrNull()) {
			return result;
		}

		Map rawMap = value.getObjectAsMap();
		for (Object rawKey : rawMap.keySet()) {
			if (rawKey == null) {
				continue;
			}

			Object rawValue = rawMap.get(rawKey);
			String key = rawKey.toString();
			String mappedValue;
			if (rawValue instanceof Var) {
				mappedValue = ((Var) rawValue).isEmptyOrNull() ? "" : ((Var) rawValue).getObjectAsString();
			} else {
				mappedValue = rawValue == null ? "" : rawValue.toString();
			}

			result.put(key, mappedValue);
		}

		return result;
	}

	/**
	 * Null or empty values give "". Strings pass through unchanged, and other values are
	 * serialized as JSON. If conversion throws, the value's string form is used.
	 */
	private static String normalizeToolResult(Var value) {
		if (value == null || value.isEmptyOrNull()) {
			return "";
		}

		try {
			if (value.isString()) {
				return value.getObjectAsString();
			}
			return value.getObjectAsJson().toString();
		} catch (Exception ignored) {
			return value.getObjectAsString();
		}
	}

	/**
	 * The delete handler is optional here, because only the get and update handlers are required
	 * for a store.
	 */
	private static boolean hasCustomMemoryHandlers(AiChatContext chatContext) {
		return chatContext.getOnGetMessages() != null && chatContext.getOnUpdateMessages() != null;
	}

	/**
	 * Returns null when the handlers are incomplete, and chat reads from the store only when a
	 * memory id is set.
	 */
	private static ChatMemoryStore resolveChatMemoryStore(AiChatContext chatContext) {
		if (hasCustomMemoryHandlers(chatContext)) {
			return new CallbackChatMemoryStore(chatContext.getOnGetMessages(), chatContext.getOnUpdateMessages(), chatContext.getOnDeleteMessage(), chatContext.getMemoryId());
		}

		return null;
	}

}
