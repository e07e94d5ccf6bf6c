// Stands in for the integration server's API, which is not part of this project: it does the
// server's part in running an adapter.
package de.lanritro.integration.server;

import de.lanritro.integration.adapter.XrouteInterface;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AdapterParameterIdOverride;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.logging.MDC;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs operations of one adapter as the server does.
 * <p>
 * Arguments: the adapter class, one or more operation names (for an {@link XrouteInterface} the
 * action), parameters as {@code name=value} and input documents as {@code @file[,mimeType[,encoding]]}.
 * Every operation runs on a new adapter instance, with one action id and one engine context for the
 * whole run. For each operation the status is printed, then the bytes of the result document.
 */
public final class Runner {

	private static final Logger LOGGER = LoggerFactory.getLogger(Runner.class);

	/** Status and document of one operation. */
	public static final class Result {
		public final int status;
		public final X4Document document;

		Result(int status, X4Document document) {
			this.status = status;
			this.document = document;
		}
	}

	private Runner() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: Runner <adapter class> <operation>... [name=value]... [@file[,mimeType[,encoding]]]...");
			System.exit(2);
		}
		List<String> operations = new ArrayList<String>();
		List<String> nameValues = new ArrayList<String>();
		List<X4Document> inputs = new ArrayList<X4Document>();
		for (int i = 1; i < args.length; i++) {
			if (args[i].startsWith("@")) {
				String[] file = args[i].substring(1).split(",");
				try (InputStream in = new FileInputStream(file[0])) {
					inputs.add(X4DocumentFactory.createX4Document(in, file.length > 2 ? file[2] : "UTF-8",
							file.length > 1 ? file[1] : "application/octet-stream"));
				}
			} else if (args[i].contains("=")) {
				nameValues.add(args[i]);
			} else {
				operations.add(args[i]);
			}
		}
		Map<String, String> params = parameters(nameValues.toArray(new String[0]));
		EngineContext context = new EngineContext(System.currentTimeMillis());
		long actionId = 1;
		for (String operation : operations) {
			try {
				Result result = run(context, actionId, args[0], operation, params, inputs);
				System.out.println("[" + operation + "] status " + result.status);
				if (result.document != null) {
					System.out.write(result.document.getAsByteArray());
					System.out.println();
				}
				System.out.flush();
			} catch (Exception e) {
				System.out.flush();
				e.printStackTrace();
				System.exit(1);
			}
		}
	}

	/**
	 * The parameters of {@code name=value} texts, in their order.
	 */
	public static Map<String, String> parameters(String... nameValues) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (String nameValue : nameValues) {
			params.put(nameValue.substring(0, nameValue.indexOf('=')), nameValue.substring(nameValue.indexOf('=') + 1));
		}
		return params;
	}

	/**
	 * Runs one operation on a new instance of the adapter class. An exception of the adapter is
	 * thrown on.
	 */
	public static Result run(EngineContext context, long actionId, String adapterClass, String operation,
			Map<String, String> params, List<X4Document> inputs) throws Exception {
		Class<?> type = Class.forName(adapterClass);
		RequiresLicense licence = type.getAnnotation(RequiresLicense.class);
		if (licence != null && !hasLicence(type)) {
			// Log, the only reaction there is, logs and goes on
			LOGGER.warn("No licence for {}; violation reaction {}", type.getName(), licence.violationReaction());
		}
		ProcessContext.setEngineContext(context);
		MDC.setActionLabel(type.getSimpleName() + " " + operation);
		Object instance = type.getConstructor().newInstance();
		try {
			if (instance instanceof XrouteInterface) {
				XrouteInterface xroute = (XrouteInterface) instance;
				xroute.init();
				Map<String, Object> map = new HashMap<String, Object>(params);
				map.put("action", operation);
				if (!inputs.isEmpty()) {
					map.put("input", inputs.size() == 1 ? inputs.get(0) : new ArrayList<X4Document>(inputs));
				}
				X4Document document = xroute.execute(map);
				return new Result(xroute.getStatus(), document);
			}
			Adapter adapter = (Adapter) instance;
			Status status = new Status();
			adapter.init(status, actionId);
			Object bean = adapter.getConfigurationBean();
			for (Map.Entry<String, String> param : params.entrySet()) {
				setParameter(bean, param.getKey(), param.getValue());
			}
			try {
				X4Document document = (X4Document) operationMethod(type, operation).invoke(adapter,
						inputs.isEmpty() ? null : inputs.get(0));
				return new Result(status.getStatus(), document);
			} finally {
				adapter.cleanup();
			}
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * There is no licence here: the check always refuses.
	 */
	private static boolean hasLicence(Class<?> type) {
		return false;
	}

	private static Method operationMethod(Class<?> type, String operation) {
		for (Method method : type.getMethods()) {
			AdapterOperation annotation = method.getAnnotation(AdapterOperation.class);
			if (annotation != null && annotation.name().equals(operation)) {
				return method;
			}
		}
		throw new IllegalArgumentException("No operation \"" + operation + "\" in " + type.getName());
	}

	/**
	 * Sets the parameter through the setter named "set" + its id, case ignored; a setter of the
	 * field's own type comes first.
	 */
	private static void setParameter(Object bean, String id, String value) throws Exception {
		for (Field field : bean.getClass().getDeclaredFields()) {
			AdapterParameterIdOverride override = field.getAnnotation(AdapterParameterIdOverride.class);
			String fieldId = override != null ? override.value() : field.getName();
			if (field.getAnnotation(AdapterParameter.class) == null || !fieldId.equalsIgnoreCase(id)) {
				continue;
			}
			Method setter = null;
			for (Method method : bean.getClass().getMethods()) {
				if (method.getName().equalsIgnoreCase("set" + fieldId) && method.getParameterCount() == 1
						&& (setter == null || method.getParameterTypes()[0] == field.getType())) {
					setter = method;
				}
			}
			if (setter != null) {
				setter.invoke(bean, convert(value, setter.getParameterTypes()[0]));
				return;
			}
		}
		throw new IllegalArgumentException("No parameter \"" + id + "\" in " + bean.getClass().getName());
	}

	private static Object convert(String value, Class<?> type) {
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(value);
		}
		if (type == int.class || type == Integer.class) {
			return Integer.valueOf(value);
		}
		if (type == long.class || type == Long.class) {
			return Long.valueOf(value);
		}
		return value;
	}
}
