/*
 * Reads optional overrides from a properties resource once, when the class is initialised, and
 * stores them in the mutable values of the nested enum. getOption later reads each one back as an
 * Integer, a Boolean or null.
 */
package app.pairing;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;

public class OptionLoader
{
	private static Log log = null;

	static
	{
		// A missing resource leaves every option at its enum default, and any failure while
		// reading is swallowed the same way.
		try (final InputStream options = ClassLoader.getSystemResourceAsStream("options.properties"))
		{
			if(options != null)
			{
				final Properties props = new Properties();
				props.load(options);
				
				// Keys must start with the enum's binary class name plus a dot, e.g.
				// app.pairing.OptionLoader$Option.SwitchLimit, and the rest must match a constant
				// exactly. Because the catch is per key, an unknown name skips only that key.
				final String PRE_OPTION = Option.class.getName() + ".";
				final int oLen = PRE_OPTION.length();
				
				final Enumeration<?> en = props.propertyNames();
				while(en.hasMoreElements())
				{
					final String key = en.nextElement().toString();
					
					try
					{
						if(key.startsWith(PRE_OPTION))
						{
							final Option option = Option.valueOf(key.substring(oLen));
							final String value = props.getProperty(key);
							
							setOption(option, value);
						}
					}
					catch(Exception e)
					{
						// no-op
					}
				}
			}
		}
		catch(Exception e)
		{
			// no-op
		}
	}
	
	protected static void setOption(Option option, Object value)
	{
		if(value == null)
		{
			option.flag = null;
			option.number = null;
		}
		else
		{
			final String s = value.toString();
			
			// A value such as 500 sets number. Anything that is not an integer, e.g. true, falls
			// through to flag, and any text other than true gives false.
			try
			{
				option.number = Integer.parseInt(s);
			}
			catch(NumberFormatException e)
			{
				option.flag = Boolean.parseBoolean(s);
			}
		}
	}
	
	protected static Object getOption(Option option)
	{
		return !option.hasValue() ? null : option.getValue();
	}
	
	protected static enum Option
	{
		SwitchLimit(1000, null),
		WMAFirstRound(0, null),
		WMAMaxPlayers(10000, null),
		BakuAccelerationMethod(null, null);
		
		private Integer number;
		private Boolean flag;
		
		Option(Integer number, Boolean flag)
		{
			this.number = number;
			this.flag = flag;
		}
		
		private boolean hasValue()
		{
			return (number != null) || (flag != null);
		}
		
		private Object getValue()
		{
			assert hasValue();
			
			return (number != null) ? number : flag;
		}
	}
}
