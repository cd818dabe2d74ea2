package com.daltetra.fm.utils;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.server.api.PublicAPICodes;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.intellij.lang.annotations.PrintFormat;

/**
 * Static checks for public API input. Each failure throws APIIllegalArgumentException with
 * String.format(message, arguments), formatted only when the check fails. The message is always
 * treated as a format string, so a literal percent sign must be written as %%.
 */
public class APIInputValidator {

    /**
     Verify an object is not null
     @param object Object to be checked for null
     @param message Message string to be displayed if parameter is null
     @param arguments Arguments to be converted using string format and injected to @message. (See @String.format())
     @throws APIIllegalArgumentException
     */
    public static void checkNotNull(Object object, @PrintFormat String message, Object... arguments) {
        // A null object is reported with the same empty-parameter code as an empty string or
        // collection.
        checkArgument(object != null, PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
    }

    /**
     Verify a Collection is not null and not empty
     @param collection Collection to be checked for null and empty
     @param message Message string to be displayed if parameter is null or empty
     @param arguments Arguments to be converted using string format and injected to @message. (See @String.format())
     @throws APIIllegalArgumentException
     */
    public static <T> void checkCollectionNotEmpty(Collection<T> collection, @PrintFormat String message, Object... arguments) {
        checkArgument(collection != null && !collection.isEmpty(), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
    }

    /**
     Verify a String is not null and not empty
     @param value String parameter to be checked
     @param message Message string to be displayed if parameter is null or empty
     @param arguments Arguments to be converted using string format and injected to @message. (See @String.format())
     @throws APIIllegalArgumentException
     */
    public static void checkNotEmpty(String value, @PrintFormat String message, Object... arguments) {
        // Whitespace-only text such as "  " passes here but fails checkNotBlank.
        checkArgument(StringUtils.isNotEmpty(value), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
    }

    /**
     Verify a String is not null and not blank
     @param value String parameter to be checked
     @param message Message string to be displayed if parameter is null or blank
     @param arguments Arguments to be converted using string format and injected to @message. (See @String.format())
     @throws APIIllegalArgumentException
     */
    public static void checkNotBlank(String value, @PrintFormat String message, Object... arguments) {
        checkArgument(StringUtils.isNotBlank(value), PublicAPICodes.ERR_PUBLICAPI_EMPTY_PARAMETER, message, arguments);
    }

    /**
     Verify an expression to be true
     @param expression Expression to verify
     @param errorCode MessageCode of the error to be thrown on the case of non-true expression
     @param message Message string to be displayed if the expression is false
     @param arguments Arguments to be converted using string format and injected to @message. (See @String.format())
     @throws APIIllegalArgumentException
     */
    public static void checkArgument(boolean expression, InfoMessage.MessageCode errorCode, @PrintFormat String message, Object... arguments) {
        if (!expression)
            throw new APIIllegalArgumentException(errorCode,  String.format(message, arguments));
    }

    /**
     Throws an APIIllegalArgumentException
     @param message Message string of the thrown exception
     @param arguments Arguments to be converted using string format and injected to @message. (See @String.format())
     @throws APIIllegalArgumentException
     */
    public static void throwInvalidArgumentException(@PrintFormat String message, Object... arguments) {
        // Unlike the checks above, this always throws, and it uses the invalid-parameter code
        // rather than the empty-parameter one.
        throw new APIIllegalArgumentException(PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER, String.format(message, arguments));
    }
}
