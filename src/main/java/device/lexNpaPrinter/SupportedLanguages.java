/*
 * Reads the display languages a device reports and turns the recognised ones into a name/id list.
 * Two static tables drive the translation. convertLang maps each device-reported string to a host
 * language name, and idTable maps that host name to the language id to be set on the printer. eval
 * sends one info request for the "Display Language" field, walks its numbered entries, adds each
 * recognised language through NameIdMap and logs the rest. The list is stored on the path as
 * "supportedLanguages" and returned, even when reading stopped early.
 */
package device.lexNpaPrinter;

import commands.Command;

import core.Element;
import core.IntegerElem;
import core.LazyEvalElem;
import core.ListElem;
import core.MapElem;
import core.NoSuchElementException;
import core.ObjectStore;
import core.ObjectStoreException;
import core.StringElem;

import device.NameIdMap;

import java.util.Hashtable;

import logging.Severity;
import logging.log;

import transport.rules.CommunicationException;

import util.ObjectModel;

/**
 * This class implements the Lexmark Npa supportedLanguages rule.
 */
public class SupportedLanguages extends LazyEvalElem
{
  /**
   * This table is keyed by the exact text the device reports; any reported string absent from it
   * is treated as unsupported.
   */
  static Hashtable convertLang = new Hashtable();
  /**
   * This table is keyed by host name, so its keys must equal the string values held in convertLang
   * exactly. For example, the key is "Japanese (Shift-JIS)", not "Japanese".
   */
  static Hashtable idTable = new Hashtable();

  static {
    //mapping between device Language Strings and host Language Strings
    //and languageId to be set on the printer.
    Element pseudoEnglish = new StringElem("English");
    Element pseudoGerman = new StringElem("German");   // German
    Element pseudoItalian = new StringElem("Italian");  // Italian
    Element pseudoDanish = new StringElem("Danish");   // Danish
    Element pseudoNorwegian = new StringElem("Norwegian"); // Norwegian
    Element pseudoDutch = new StringElem("Dutch");    // Dutch
    Element pseudoSwedish = new StringElem("Swedish");  //Swedish
    Element pseudoJapanese = new StringElem("Japanese (Shift-JIS)");
    Element pseudoFinnish = new StringElem("Finnish"); // Finnish
    Element pseudoPolish = new StringElem("Polish");  // Polish
    Element pseudoHungarian = new StringElem("Hungarian"); // Hungarian

    Element pseudoFrench = new StringElem("French");    // French
    Element pseudoSpanish = new StringElem("Spanish");   // Spanish
    Element pseudoPortuguese = new StringElem("Brazilian Portuguese"); //Portuguese
    Element pseudoRussian = new StringElem("Russian"); // Russian
    Element pseudoTurkish = new StringElem("Turkish");  // Turkish
    Element pseudoCzech = new StringElem("Czech");    // Czech

    //case of mojibaked name
    Element pseudoFrench2 = new StringElem("French");  // French
    // These elements repeat the host names of the first set. Alternate device spellings therefore
    // resolve to the same name, and so to the same id.
    Element pseudoSpanish2 = new StringElem("Spanish"); // Spanish
    Element pseudoPortuguese2 = new StringElem("Brazilian Portuguese"); // Portuguese
    Element pseudoRussian2 = new StringElem("Russian");  // Russian 
    Element pseudoTurkish2 = new StringElem("Turkish"); // Turkish
    Element pseudoCzech2 = new StringElem("Czech");  // Czech

    // Example of the two-step lookup: "Deutsch" maps to "German", which idTable turns into 1.
    convertLang.put("English",pseudoEnglish);
    convertLang.put("Deutsch",pseudoGerman);
    convertLang.put("Italiano",pseudoItalian);
    convertLang.put("Dansk",pseudoDanish);
    convertLang.put("Norsk",pseudoNorwegian);
    convertLang.put("Nederlands",pseudoDutch);
    convertLang.put("Svenska",pseudoSwedish);
    convertLang.put("Japanese",pseudoJapanese);
    convertLang.put("Suomi",pseudoFinnish);
    convertLang.put("Polski",pseudoPolish);
    convertLang.put("Magyar",pseudoHungarian);


    // Keys written with Unicode escapes must match the reported text character for character; a
    // single differing character makes the language unsupported.
    convertLang.put("Fran\u00e7ais",pseudoFrench);
    convertLang.put("Espa\u00f1ol",pseudoSpanish);
    convertLang.put("Portugu\u00eas",pseudoPortuguese);

    convertLang.put("\u00c9\u00d2\u00df\u00df\u00ac\u00bf\u00ae",pseudoRussian);
    convertLang.put("T\u00fcrk\u00e7e",pseudoTurkish);
    convertLang.put("\u00bce\u00fetina",pseudoCzech);

    // These are second keys for French, Spanish and Portuguese, so either spelling the device
    // reports yields the same host name.
    convertLang.put("Fran\u2021ais",pseudoFrench2);
    convertLang.put("Espa\u00a4ol",pseudoSpanish2);
    convertLang.put("Portugu\u02c6s",pseudoPortuguese2);

    convertLang.put("\ufffd\u00e3\u00e1\u00e1\u00aa\u00a8\u00a9",pseudoRussian2);
    convertLang.put("T\ufffdrk\u2021e",pseudoTurkish2);
    convertLang.put("\u00ace\u00e7tina",pseudoCzech2);

    // The ids are sparse: 3 and 9 to 12 are not assigned to any language here.
    idTable.put("English",new IntegerElem(0));// English
    idTable.put("German",new IntegerElem(1));// German
    idTable.put("French",new IntegerElem(2));// French
    idTable.put("Spanish",new IntegerElem(4));// Spanish
    idTable.put("Italian",new IntegerElem(5));// Italian
    idTable.put("Danish",new IntegerElem(6));// Danish
    idTable.put("Norwegian",new IntegerElem(7));// Norwegian
    idTable.put("Dutch",new IntegerElem(8));// Dutch
    idTable.put("Swedish",new IntegerElem(13));// Swedish
    idTable.put("Japanese (Shift-JIS)",new IntegerElem(14));// Japanese
    idTable.put("Finnish",new IntegerElem(15));// Finnish
    idTable.put("Brazilian Portuguese",new IntegerElem(16));// Brazilian Portuguese
    idTable.put("Russian",new IntegerElem(17));// Russian
    idTable.put("Czech",new IntegerElem(18));// Czech
    idTable.put("Polish",new IntegerElem(19));// Polish
    idTable.put("Hungarian",new IntegerElem(20));// Hungarian
    idTable.put("Turkish",new IntegerElem(21));// Turkish
  }
  
  
  /**
   * Evaluate the supportedLanguages rule.
   *
   * @param srcpath the path of this object
   * @param params unused
   * @return the list of supported languages
   */
  public Element eval(Element srcpath, ListElem params)
  throws ObjectStoreException
  {
    Element device = ObjectModel.getDevice(srcpath);
    // Both child maps exist from the start, so even an empty result has "name" and "id".
    MapElem supportedLangs = new MapElem();
    MapElem name = new MapElem();
    MapElem id   = new MapElem();
    supportedLangs.addChild("name", name);
    supportedLangs.addChild("id", id);


    try
    {
      // ----------------------------------------------------------------------
      // Create an info request for the display languages
      // ----------------------------------------------------------------------
      String displayLanguage = "Display Language";
      Command cmd = (Command)ObjectStore.callMethod("commands", "newCommand",
        new ListElem().add("Prvm.Request.InfoSpecial"));
      // The same string is used as the response key read below, so the attribute name and the
      // lookup key must stay identical.
      cmd.setAttribute(displayLanguage, null);

      Element response =
        ObjectStore.callMethod("commands", "sendCommand",
        new ListElem().add(device).add((Element)cmd));



      // The log level is checked first, so the response is only printed into a string when it will
      // actually be logged.
      if (log.isLoggingEnabled(Severity.INFORMATION, "objectModel.read"))
      {
        ObjectModel.logWithDevice(device, "objectModel.read",
          Severity.INFORMATION, response.print("SupportedLanguages.eval() response"));
      }

      Element languages;
      int i=0;

      try
      {
        languages = response.getChild(displayLanguage);
      }
      catch (NoSuchElementException ex)
      {
        ObjectModel.logWithDevice(device, "objectModel", Severity.ERROR, "Unable to query for supported languages.");
        // The exception is rethrown after logging, which skips the walk and leaves the outer
        // handlers to deal with it. On any non-communication failure, the empty list is still
        // stored and returned.
        throw ex;
      }

      Element convertedDeviceLangName;
      Element convertedDeviceLangId;
      // Entries are read as "0.text", "1.text" and so on until a lookup throws
      // NoSuchElementException. The numbering must be contiguous, since the first gap ends the
      // list.
      while(true)
      {
        try{
          Element tmpLanguage = new MapElem();
          Element tmpLanguageText = languages.getChild(new StringBuffer().append(i).append(".text").toString());
          String tmpLanguageString = null;

          if(convertLang.containsKey(tmpLanguageText.stringValue()))
          {
            // The device text gives the host name, and the host name gives the id. For example,
            // "Suomi" gives "Finnish" and then 15.
            convertedDeviceLangName = (Element)convertLang.get(tmpLanguageText.stringValue());
            convertedDeviceLangId = (Element)idTable.get(convertedDeviceLangName.stringValue());
            tmpLanguage.addChild("name",convertedDeviceLangName);
            tmpLanguage.addChild("id",convertedDeviceLangId);
            NameIdMap.addItem(supportedLangs, tmpLanguage);
          }
          else
          {
            // An unrecognised language is only logged. i still advances below, so the entries
            // after it are still read.
            ObjectModel.logWithDevice(device, "objectModel.read", Severity.INFORMATION, 
              new StringBuffer("Nonsupported Language: ").append(tmpLanguageText.stringValue()).toString());
          }
          i++;
        }
        catch(NoSuchElementException e)
        {
          //No more children exist
          break;
        }
      }
    }
    catch (CommunicationException ex)
    {
      // Rethrow the exception
      throw ex;
    }
    catch (Exception ex)
    {
      // Log error
      ObjectModel.logWithDevice(device, "objectModel", Severity.ERROR,
        "SupportedLanguages.eval()", ex);
    }

    // Store the supported languages list
    srcpath.addChild("supportedLanguages", supportedLangs);

    return(supportedLangs);
  }
}
