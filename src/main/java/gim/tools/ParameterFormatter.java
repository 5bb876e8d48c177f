package gim.tools;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * A Formatter to format LogRecords.
 * Specialized format of log records with parameters.
 */
public class ParameterFormatter extends Formatter
{
    /** Template for input string with field specifiers */
    protected String formatTemplate;

    /** Template for input string with field specifiers, used when a Throwable is attached */
    protected String thrownFormatTemplate;

    /**
     * Constructor, default pattern.
     */
    public ParameterFormatter()
    {
        // Default output is the numeric level in brackets and the message, such as "[800] text"
        // plus a newline for INFO.
        this("[%l] %M\n");
    }

    /**
     * Constructor.
     * @param format the template format.
     */
    public ParameterFormatter(String format)
    {
        this(format, null);
    }

    /**
     * Constructor.
     * @param format the template format.
     * @param thrownTest the format if there's a Throwable.
     */
    public ParameterFormatter(String format, String thrownTest)
    {
        formatTemplate = format;
        thrownFormatTemplate = thrownTest;
    }

    /**
     * Format a LogRecord.
     * The format is specified in the constructor.
     * @param record LogRecord to format.
     * @return message string.
     */
    public String format(LogRecord record)
    {
        String result = null;

        // The throwable template is used only when a throwable is attached and that template was
        // given.
        if (record.getThrown() != null && thrownFormatTemplate != null)
            result = doFormat(record, thrownFormatTemplate);
        else
            result = doFormat(record, formatTemplate);

        return result;
    }

    /**
     * Format the log record.
     * @param record LogRecord to format.
     * @param formatString format string.
     * @return formatted string.
     */
    protected String doFormat(LogRecord record, String formatString)
    {
        StringBuffer result = new StringBuffer();
        char c, n;

        for (int lIndex = 0; lIndex < formatString.length(); lIndex++)
        {
            c = formatString.charAt(lIndex);
            if (c == '%')
            {
                // A lone '%' as the last character is dropped, not copied.
                if (lIndex < formatString.length() - 1)
                {
                    n = formatString.charAt(lIndex + 1);
                    // An unknown specifier appends nothing; the '%' and its letter are both
                    // consumed by the increment below. Null values from the record, such as a
                    // missing source class name, appear as "null".
                    switch (n)
                    {
                        case 'c':
                            result.append(record.getSourceClassName());
                            break;
                        case 'd':
                            result.append(formatDate(record.getMillis()));
                            break;
                        case 'i':
                            result.append(String.valueOf(record.getThreadID()));
                            break;
                        case 'l':
                            result.append(String.valueOf(record.getLevel().intValue()));
                            break;
                        case 'L':
                            result.append(record.getLevel().getLocalizedName());
                            break;
                        case 'm':
                            result.append(record.getSourceMethodName());
                            break;
                        case 'n':
                            result.append(String.valueOf(record.getSequenceNumber()));
                            break;
                        case 'M':
                            result.append(formatMessage(record));
                            break;
                        case 's':
                            result.append(String.valueOf(record.getMillis()));
                            break;
                        case 'T':
                            if (record.getThrown() != null)
                                result.append(formatStackTrace(record.getThrown()));
                            break;
                        case 't':
                            if (record.getThrown() != null)
                                result.append(record.getThrown().toString());
                            break;
                        case '%':
                            result.append('%');
                            break;
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            // Only one digit is read, so "%12" gives parameter 1 followed by a
                            // literal 2.
                            result.append(formatParameter(record.getParameters(), n - '0'));
                            break;
                    } // switch
                    lIndex++; // already handled next char
                }
            }
            else
                result.append(c);
        }

        return result.toString();
    }

    /**
     * Format date according to the locale.
     * @param millis the time as returned by a LoggingRecord.
     * @return a formatted string.
     */
    protected String formatDate(long millis)
    {
        // Formats are built on each call because DateFormat instances are not thread-safe. The
        // result is the default-locale short date, a space, then the medium time.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        StringBuffer result = new StringBuffer();
        Calendar calendar = GregorianCalendar.getInstance();

        calendar.setTimeInMillis(millis);
        dateFormat.format(calendar.getTime(), result, new FieldPosition(0));
        result.append(' ');
        timeFormat.format(calendar.getTime(), result, new FieldPosition(0));

        return result.toString();
    }

    /**
     * Format the stack trace.
     * @param throwable the thrown object.
     * @return a string with the stack trace.
     */
    protected String formatStackTrace(Throwable throwable)
    {
        StringWriter stringWriter = new StringWriter();
        String result = null;

        // The trace includes any cause chain, one frame per line.
        throwable.printStackTrace(new PrintWriter(stringWriter));
        result = stringWriter.toString();

        return result;
    }

    /**
     * Format a parameter.
     * @param parameters parameter array.
     * @param index parameter index.
     * @return the parameter as string, or "-" if the index is out of range.
     */
    protected String formatParameter(Object[] parameters, int index)
    {
        String result = null;

        // Null parameters or an index out of range give "-"; a null element gives "null".
        if (parameters != null && 0 <= index && index < parameters.length)
        {
            Object object = parameters[index];
            result = String.valueOf(object);
        }
        else
            result = "-";

        return result;
    }
}
