/*
 * Hands out one shared factory that maps a transport type name to a newly built translator.
 */
package commands;

public class TranslatorFactory
{
  private static TranslatorFactory singleton = new TranslatorFactory();
  
  /**
   * private constructor implements the Singleton pattern.
   */
  private TranslatorFactory()
  {
  }
  
  /**
   * getInstance returns the single instance
   */
  public static TranslatorFactory getInstance()
  {
    return singleton;
  }
  
  /**
   * Each call returns a fresh translator; matching is case-sensitive, so a name such as "npa", or
   * a null type, reaches the final branch and throws.
   */
  public Translator newTranslator(String type) throws Exception
  {
	if ("NPA".equals(type))
		return new NpaTranslator();
	else if ("SNMP".equals(type))
		return new SnmpTranslator();
	else if ("LPA".equals(type))
		return new LpaTranslator();
    else if ("XML".equals(type))
    {
      return new XmlTranslator();
    }
	else
		throw new Exception("No valid translator for " + type);
  }
}
