/*
 * Adjusts how TenantId values cross the REST boundary in both directions. The primary Jackson
 * converter uses a module that writes TenantId as a plain JSON string, and leaves out null
 * properties. Because the class is also a controller advice, its binder hook applies to every
 * controller. It lets request text be bound to TenantId through TenantId.parse.
 */
package de.braretix.justimport.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import de.braretix.justimport.domain.model.common.AbstractId;
import de.braretix.justimport.domain.model.common.TenantId;

import java.beans.PropertyEditorSupport;
import java.io.IOException;
import java.util.function.Function;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.InitBinder;

@Configuration
@ControllerAdvice
public class ImportRestConfig {

	/**
	 * Marked primary so this converter is chosen over any other
	 * MappingJackson2HttpMessageConverter bean.
	 */
	@Bean
	@Primary
	public MappingJackson2HttpMessageConverter jackson2HttpMessageConverter() {
		// Because of NON_NULL inclusion, a property whose value is null is dropped from the output
		// rather than written as null.
		return new MappingJackson2HttpMessageConverter(
				new Jackson2ObjectMapperBuilder()
						.modules(mappingModule())
						.serializationInclusion(JsonInclude.Include.NON_NULL)
						.build()
		);
	}

	private com.fasterxml.jackson.databind.Module mappingModule() {
		var module = new SimpleModule();

		// A TenantId is written as the single string returned by its toString, not as an object
		// with fields.
		module.addSerializer(TenantId.class, new FuncJsonSerializer<>(AbstractId::toString));

		return module;
	}

	// CS:OFF AnonInnerLengthCheck FOR 14 LINES
	private static final class FuncJsonSerializer<T> extends JsonSerializer<T> {

		private final Function<T, String> _get;

		private FuncJsonSerializer(final Function<T, String> get) {
			_get = get;
		}

		@Override public void serialize(
				final T value,
				final JsonGenerator gen,
				final SerializerProvider serializers) throws IOException {

			// A null value still becomes a JSON null instead of being handed to the function.
			if (value == null) {
				gen.writeNull();
			} else {
				// The function's String result is passed to writeObject, so it appears in the JSON
				// as a quoted string.
				gen.writeObject(_get.apply(value));
			}
		}
	}

	@InitBinder
	public void initBinder(final WebDataBinder binder) {
		// Lets controller methods take TenantId request parameters or path variables. The incoming
		// text is parsed with TenantId.parse and formatted back with toString.
		binder.registerCustomEditor(
				TenantId.class,
				new FuncPropertyEditor<>(AbstractId::toString, TenantId::parse));
	}

	// CS:OFF AnonInnerLengthCheck FOR 20 LINES
	private static final class FuncPropertyEditor<T> extends PropertyEditorSupport {

		private final Function<T, String> _get;

		private final Function<String, T> _set;

		private FuncPropertyEditor(final Function<T, String> get, final Function<String, T> set) {
			_get = get;
			_set = set;
		}

		@Override
		public void setAsText(final String s) {
			// Null text clears the value without calling the parse function.
			if (s == null) {
				setValue(null);
				return;
			}
			setValue(_set.apply(s));
		}

		@Override public String getAsText() {
			// getValue returns Object, so it is cast back to T before formatting.
			return _get.apply((T)getValue());
		}
	}
}
