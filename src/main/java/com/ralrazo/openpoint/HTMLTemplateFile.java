package com.ralrazo.openpoint;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Opens/Read/Closes a template file - Only works with HTML and text files only.
 *
 * <p><b>Overview of operation:</b></p>
 * <p>A template file is opened and then read one line at a time until either HTML or
 * an 'include' statement is found. The existence of XML or textual in line include files
 * will cause those files to be found and processed. Any found HTML gets placed in separate
 * hashtable elements grouped by their template name and HTML section name.</p>
 *
 * <p>The sections are then merged with the sections they reference through merge statements.</p>
 *
 */
public class HTMLTemplateFile {
   /**
    * Name reported as the class name in every log entry written by this class.
    */
   private static final String
      MS_CLASSNAME = "HTMLTemplateFile";

   /**
    * PURPOSE: Total report width in character page widths
    * @see HTMLTemplateFile
    */
   private static final int MI_PAGE_WIDTH_CHRS = 800;
   /** This object's reference to the global parameters object */
   private AppGlobal
      mobjAppGlobal = null;
   /** This object's reference to the request object */
   private AppReqBlock
      mobjAppReqBlock = null;

   /** Name of the template being processed */
   private String msFileName = null;
   /** Hashtable that holds the html-based template sections */
   private Hashtable mobjHTMLSection = null;
   /** Hashtable that holds the XML elements for the current section */
   private Hashtable mobjXMLElement = null;
   /** Hashtable that holds the template attributes for this template */
   private Hashtable mobjTemplateAttributes = null;
   /** Various default variables used when formatting HTML templates for display */
   private int
      miDefaultAmountColumnCount = 0, miDefaultRowHeaderWidth = 0,
      miDefaultAmountColWidth = 0, miDefaultColumnCount = 0,
      miMinimumReportWidth = 0;
   /** Various variables used when formatting HTML templates for display */
   private int
     miAmountColumnCount = 0, miLastStackCol = 0;
   /**
    * Indexed by real column ordinal starting at 1, so index 0 is never read by
    * getColumnDisplaySizes.
    */
   private int
     miColumnDisplaySizes[] = null;
   private int
     miRowHeaderWidth = 0, miAmountColWidth = 0, miColumnCount = 0;

   /** If true, uncomment commented sections of HTML template */
   private boolean mbCompress = true;
   /** Vector containing the template files to be merged */
   private Vector mobjNestedTemplates = null;
   /** Is this an XML style template? */
   private boolean mbXMLStyleTemplate = false;
   /** Is this the top level template? */
   private boolean mbPrimaryTemplate = true;

   /**
    * Not read anywhere in this class.
    */
   private int count = 1;


   /**
    * Opens a template file and places the HTML sections into a hashtable.
    * If a nested template is located, then it is placed in a vector that is
    * processed when this one has finished processing.
    *
    * @param aobjAppGlobal any object that contains the global method gsApplLogMessage
    * @param asFileName name of the file to be read
    * @exception Exception any unmanageable errors
    * @see AppGlobal
    */
   public HTMLTemplateFile(AppGlobal aobjAppGlobal, AppReqBlock aobjAppReqBlock, String asFileName)
                              throws Exception {
      mobjAppGlobal = aobjAppGlobal;
      mobjAppReqBlock = aobjAppReqBlock;
      mobjHTMLSection = new Hashtable();
      mobjXMLElement = new Hashtable();
      mobjTemplateAttributes = new Hashtable();
      mobjNestedTemplates = new Vector();

      // Works through the templates as a queue. The head is processed and removed only afterwards,
      // so includes found while reading it are appended behind any already queued. Templates are
      // therefore read level by level.
      try {
         mobjNestedTemplates.addElement(asFileName);

         while (mobjNestedTemplates.size() > 0) {
            msFileName = mobjNestedTemplates.firstElement().toString();
            msProcessTemplate();
            mobjNestedTemplates.removeElementAt(0);
            // Only the first template in the queue counts as primary, so only its lines decide
            // between XML style and comment style.
            setPrimaryTemplate(false);
         }

         // merge the various template sections together (<!--merge
         msMergeTemplateSections();
         // Comment and op: markers are stripped only after merging, so merge tags are still
         // present while merging runs.
         cleanupHTML();
      } catch (Exception lobjException) {
         mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "*- Init -*",
             1L, 3,
            "Unable to retrieve template information: " + asFileName, lobjException, null);
         // On any failure all tables are emptied and set to null, so no half-read template stays
         // usable. The caller gets a new exception that carries the original message.
         if (mobjHTMLSection != null) {
            mobjHTMLSection.clear();
         }
         if (mobjXMLElement != null) {
           mobjXMLElement.clear();
         }
         if (mobjTemplateAttributes != null) {
           mobjTemplateAttributes.clear();
         }
         mobjHTMLSection = null;
         mobjXMLElement = null;
         mobjTemplateAttributes = null;

         throw new Exception("Unable to retrieve template information: " + asFileName + ". Exception: " + lobjException.toString());
      }
   }

   /**
    * Restores the formatting values to the defaults read from SETTING comments. The stacked column
    * marker goes back to 0.
    */
   public void gsResetHTMLParms() {
      miAmountColumnCount = miDefaultAmountColumnCount;
      miRowHeaderWidth = miDefaultRowHeaderWidth;
      miAmountColWidth = miDefaultAmountColWidth;
      miColumnCount = miDefaultColumnCount;
      miLastStackCol = 0;
   }

   public void setAmountColumnCount(int aiAmountColumnCount) {
      miAmountColumnCount = aiAmountColumnCount;
   }

   public void setLastStackCol(int aiLastStackCol) {
      miLastStackCol = aiLastStackCol;
   }

   public void setColumnDisplaySizes(int aiColumnDisplaySizes[]) {
      miColumnDisplaySizes = aiColumnDisplaySizes;
   }

   /**
    * Maps a display column to a real column, which is aiDisplayColumnOrdinal + miLastStackCol - 1,
    * where a miLastStackCol of 0 counts as 1.
    * For example, with miLastStackCol = 3, display column 1 reads index 3 and display column 2
    * reads index 4. With miLastStackCol = 0, display column 2 reads index 2.
    */
   public double getColumnDisplaySizes(int aiDisplayColumnOrdinal) throws Exception {
      /* The real column is aiDisplayColumnOrdinal + miLastStackCol - 1, where a miLastStackCol of 0 counts as 1.
       * For the first display column with stacked columns, the width is the largest
       * of miColumnDisplaySizes[1] through miColumnDisplaySizes[miLastStackCol].
       */
       
      int liRealColumnOrdinal = aiDisplayColumnOrdinal + Math.max(miLastStackCol, 1) - 1;
      double ldThisColWidth = miColumnDisplaySizes[liRealColumnOrdinal];

      // Display column 1 holds all stacked columns, so it takes the widest of entries 1 to
      // miLastStackCol. For example, sizes {_,8,12,5} with miLastStackCol = 3 give 12.
      if (aiDisplayColumnOrdinal == 1 && miLastStackCol > 0) {
         for (int i = 1; i <= miLastStackCol; i++) {
            if (miColumnDisplaySizes[i] > ldThisColWidth) {
               ldThisColWidth = miColumnDisplaySizes[i];
            }
         }
      }

      // An explicit column-N-width attribute wins over everything. Otherwise column-size-factor
      // scales the computed width, for example 12 * 1.5 = 18. With neither attribute the computed
      // width is returned.
      if (getTemplateAttribute("column-" + aiDisplayColumnOrdinal + "-width") != null) {
         Double ldColumnSize = new Double( getTemplateAttribute("column-" + aiDisplayColumnOrdinal + "-width") );
         return ldColumnSize.doubleValue();
      } else if (getTemplateAttribute("column-size-factor") != null) {
         Double ldColumnSize = new Double( getTemplateAttribute("column-size-factor") );
         return ldThisColWidth * ldColumnSize.doubleValue();
      } else {
         return ldThisColWidth;
      }
   }

   /**
    * Spreads 800 units across the summed column widths. For example, widths totalling 80 give 10.
    * The result is then clamped by the maximum and minimum font size attributes. Any exception
    * gives 1.0.
    */
   public double getReportFontSize() throws Exception {
     try {
       double ldSumOfColumnWidths = 0;
       for (int liSub = 1; liSub <= miAmountColumnCount; liSub++) {
         ldSumOfColumnWidths += getColumnDisplaySizes(liSub);
       }

       // When the widths sum to zero, double division gives Infinity rather than an exception. The
       // result then depends on the clamps below.
       double ldFontSize = 800/ldSumOfColumnWidths;

       String lsMaxFontSize = getTemplateAttribute("maximum-font-size");
       if (lsMaxFontSize != null) {
         // Drops the last two characters of the attribute before parsing it, so "12pt" becomes 12.
         Double ldMaxFontSize = new Double(lsMaxFontSize.substring(0,lsMaxFontSize.length() - 2));
         if (ldFontSize > ldMaxFontSize.doubleValue()) {
           ldFontSize = ldMaxFontSize.doubleValue();
         }
       }

       String lsMinFontSize = getTemplateAttribute("minimum-font-size");
       if (lsMinFontSize != null) {
         Double ldMinFontSize = new Double(lsMinFontSize.substring(0,lsMinFontSize.length() - 2));
         if (ldFontSize < ldMinFontSize.doubleValue()) {
           ldFontSize = ldMinFontSize.doubleValue();
         }
       }

       return ldFontSize;
     } catch (Exception lobjException) {
       return 1.0;
     }
   }

   public void setRowHeaderWidth(int aiRowHeaderWidth) {
     miRowHeaderWidth = aiRowHeaderWidth;
   }

   public void setAmountColWidth(int aiAmountColWidth) {
     miAmountColWidth = aiAmountColWidth;
   }

   public void setColumnCount(int aiColumnCount) {
     miColumnCount = aiColumnCount;
   }

   
   /**
    * Parses the XML template attributes element and stores its attributes
    * in the template attributes hashtable.
    *
    * @param asXMLElementSection xml section containing the template attributes
    */
   private void setTemplateAttributes(String asXMLElementSection) throws Exception {
      try {
        // Parsing starts at the attributes element, so the keys come back prefixed with
        // "template-attributes.". Later sections add to the same table and replace any key given
        // again.
        Hashtable lsTempAttributes = msParseXMLElement( asXMLElementSection.substring(asXMLElementSection.indexOf("<op:template-attributes ")) );
        Enumeration leAttributes = lsTempAttributes.keys();
        while ( leAttributes.hasMoreElements() ) {
          String lsAttribKey = (String)leAttributes.nextElement();
          mobjTemplateAttributes.put(lsAttribKey, lsTempAttributes.get(lsAttribKey));
        }

      } catch (Exception lobjException) {
        mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "setTemplateAttributes",
            1L, 3,
            "Unable to set template attributes", lobjException, null);
      }
   }


   /**
    * Returns the template attribute value for the applicable key.
    *
    * @param asElement key to attribute
    * @return value of attribute
    * @exception Exception any unmanageable errors
    */
   public String getTemplateAttribute(String asElement ) throws Exception {
     try {
       // A missing key makes get return null, so toString throws. The exception is logged and null
       // is returned. Absence is therefore reported as null, with a log entry each time.
       return mobjTemplateAttributes.get("template-attributes." + asElement).toString();
     } catch (Exception lobjException) {
       mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME, "getTemplateAttributes",
           1L, 3,
           "Unable to get template attributes", lobjException, null);
     }
     return null;
   }

   /**
    * Returns the name of the applicable template file.
    *
    * @return String template file name
    */
   public String getFileName() {
      return msFileName;
   }

   /**
    * Returns the hash table that contains the sections found in the template file.
    *
    * @return Hashtable list of template sections found for this template file
    */
   public Hashtable getHTMLSection() {
      return mobjHTMLSection;
   }

   /**
    * Stores the HTML of a template section under the given key.
    *
    * @param asKey key parameter
    * @param asSectionData section data
    */
   public void setHTMLSection(String asKey, String asSectionData) {
     // Replaces any section already stored under the key, unlike template reading, which keeps the
     // first one.
     mobjHTMLSection.put(asKey, asSectionData);
   }


   /**
    * Returns the parts of the last parsed XML element.
    *
    * @return Hashtable  contains the element name ("name"), the length of the element
    *                    tag ("length") and each attribute keyed as element-name.attribute-name
    */
   public Hashtable getXMLElement() {
      // This is the same table every parse clears and refills, so its contents reflect only the
      // most recent parse.
      return mobjXMLElement;
   }

   
   /**
    * Clear the hashtables
    */
   public void gsClose() {
     // After this call the getters return null.
     if (mobjHTMLSection != null) {
       mobjHTMLSection.clear();
     }
     if (mobjXMLElement != null) {
       mobjXMLElement.clear();
     }
     if (mobjTemplateAttributes != null) {
       mobjTemplateAttributes.clear();
     }
     mobjHTMLSection = null;
     mobjXMLElement = null;
     mobjTemplateAttributes = null;
   }

   /**
    * Finds the template file and then parses its contents. When an 'include' statement
    * is found, the named file is queued to be read. If HTML is found, then it gets placed
    * into the mobjHTMLSection hashtable.<br />
    * <p>Comment style templates end a section with:
    * &lt;!--endsection-name--&gt;</p>
    * <p>XML style templates end a section with a closing &lt;/op:section-name&gt; element.</p>
    *
    * @exception Exception throws unmanageable errors
    */
   private void msProcessTemplate() throws Exception {
      BufferedReader lobjInStream = null;
      String lsHTML = new String(), lsKey = null, lsNestedTemplate = new String();
      String lsInputString = null, lsAlias = null;

      try {
         // Check if there is an alias
         if (msFileName.indexOf("alias=") > 0) {
            lsAlias = msFileName.substring(msFileName.indexOf("alias=") + 6);
            msFileName = msFileName.substring(0,msFileName.indexOf("alias="));
         }

         // Open the template either from a URL or from disk
         msFileName = msFileName.trim();
         // Names starting with http: or https: are fetched as URLs, and anything else is opened as
         // a local file.
         if (msFileName.startsWith("http:") || msFileName.startsWith("https:")) {
           try {
             URL url = new URL(msFileName);
             lobjInStream = new BufferedReader(new InputStreamReader(url.openStream()));
           } catch (MalformedURLException e) {
             mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
             "msProcessTemplate", 1L,
             3, "Unable to find template at URL: " + msFileName,
             e, null);
             throw new Exception("Unable to find template at URL: " + msFileName);
           } catch (IOException e ) {
             mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
             "msProcessTemplate", 1L,
             3, "Unable to read template at URL: " + msFileName,
             e, null);
             throw new Exception("Unable to read template at URL: " + msFileName);
           }
         } else {
           // Template is on a disk drive.
           try {
              lobjInStream = new BufferedReader(new FileReader(msFileName));
           } catch (Exception lobjException) {
             mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
                 "msProcessTemplate", 1L,
                 3, "Unable to find template: " + msFileName,
                 lobjException, null);
             throw new Exception("Unable to find template: " + msFileName);
           }
         }

         // Every line, including the include and end lines themselves, is added to the current
         // section text. That text is reset only after a section has been stored.
         while ( (lsInputString = lobjInStream.readLine() ) != null) {
           lsHTML = lsHTML + lsInputString + System.getProperty("line.separator");

           //decide if the template is an XML style template or a comment style. This determination
           //is made on the primary template based on the occurence of the xmlns:op string.
           if (!(isXMLStyleTemplate()) && isPrimaryTemplate()) {
             // The xmlns:op marker must sit past column 0 of a primary template line to switch on
             // XML style. Once it is on, later lines no longer change it.
             if (lsInputString.indexOf("xmlns:op") > 0 ) {
               setXMLStyleTemplate(true);
             } else {
               setXMLStyleTemplate(false);
             }
           }

           // find include statements pointing to nested files

           try {
             // Is the template comment style (<!--include) or XML based style (<op:include)?
             if (lsInputString.startsWith("<!--include ")) {
               // This is a Comment style include statement. Retrieve the file name
               // and add it to the template vector
               lsNestedTemplate = lsInputString.substring(12, lsInputString.indexOf("-->"));
               lsNestedTemplate = getTemplatePath() + lsNestedTemplate;
               mobjNestedTemplates.addElement(lsNestedTemplate);
             } else if (lsInputString.startsWith("<op:include ") && isXMLStyleTemplate()) {
              // This is an XML style include statement. Retrieve the include attributes
              // and add file name to the template vector.
              String
                 lsPath = new String();
              // The parse result is the shared element table, so the include attributes must be
              // read before any other parse.
              Hashtable lhInclude = msParseXMLElement(lsInputString);

              // Without a path attribute, the src is resolved against the template path. With one,
              // the path is used as given. An alias is passed on as " alias=name" for
              // msProcessTemplate to split off.
              if (lhInclude.get("include.path") == null) {
                lsPath = getTemplatePath();
              } else {
                lsPath = lhInclude.get("include.path").toString();
              }

              if (lhInclude.get("include.alias") == null) {
                lsNestedTemplate = lsPath + lhInclude.get("include.src").toString();
              } else {
                lsNestedTemplate = lsPath + lhInclude.get("include.src").toString() +
                 " alias=" + lhInclude.get("include.alias").toString();
              }
              mobjNestedTemplates.addElement(lsNestedTemplate);
             }
           } catch (Exception lobjException) {
             mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
               "msProcessTemplate", 1L, 3,
               "Unable to process include statement for template: " + msFileName, lobjException, null);
             mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
               "msProcessTemplate", 1L, 3,
               "Attempted to process: " + lsNestedTemplate + " from " + lsInputString, lobjException, null);
             throw new Exception("Unable to process include statement for template: " + msFileName);
           }

           // Categorize the HTML into sections. A section ends with an end comment statement
           // (<!--end) or a closing XML element (</op:, other than </op:col>). The HTML collected
           // up to that line is added to the hashtable.
           try {
             // In XML style, every closing op: line ends a section except </op:col>, which belongs
             // to column repetition inside a section.
             if ((lsInputString.startsWith("<!--end") && (!isXMLStyleTemplate())) ||
                 (lsInputString.startsWith("</op:") && !lsInputString.startsWith("</op:col>") &&
                  isXMLStyleTemplate())) {

                // This is the end of the current section, however, first check to see if this
                // section contains template attributes
                if ( (lsHTML.indexOf("<op:template-attributes") > 0 || lsHTML.startsWith("<op:template-attributes"))){
                  setTemplateAttributes(lsHTML);
                }

                // Each SETTING value is read as exactly four characters after its marker. For
                // example, "<!--SETTING:ROWHEADER_WIDTH=0150" gives 150, since the marker is 28
                // characters long.
                if (lsHTML.indexOf("<!--SETTING:") > 0) {
                   miDefaultRowHeaderWidth =
                       Integer.valueOf(lsHTML.substring(lsHTML.indexOf("<!--SETTING:ROWHEADER_WIDTH=") + 28,
                                  lsHTML.indexOf("<!--SETTING:ROWHEADER_WIDTH=") + 32)).intValue();
                   miDefaultAmountColWidth =
                       Integer.valueOf(lsHTML.substring(lsHTML.indexOf("<!--SETTING:AMOUNT_COL_WIDTH=") + 29,
                                  lsHTML.indexOf("<!--SETTING:AMOUNT_COL_WIDTH=") + 33)).intValue();
                   miMinimumReportWidth =
                       Integer.valueOf(lsHTML.substring(lsHTML.indexOf("<!--SETTING:MIN_REPORT_WIDTH=") + 29,
                                  lsHTML.indexOf("<!--SETTING:MIN_REPORT_WIDTH=") + 33)).intValue();
                }

                // See whether there are any of the following substitution strings in the html
                // if so, then assign the proper application value.
                while (lsHTML.indexOf("[IMAGE_LOC]") > 0) {
                   lsHTML = replaceHTMLParm(lsHTML, "[IMAGE_LOC]", mobjAppGlobal.getAppRoot()+ "/images");
                }

                while (lsHTML.indexOf("[APP_NAME]") > 0) {
                   lsHTML = replaceHTMLParm(lsHTML, "[APP_NAME]", mobjAppGlobal.getAppName());
                }
                while (lsHTML.indexOf("[SERVLET_NAME]") > 0) {
                   lsHTML = replaceHTMLParm(lsHTML, "[SERVLET_NAME]", mobjAppGlobal.getServletName());
                }
                while (lsHTML.indexOf("[ROOT]") > 0) {
                   if (mobjAppGlobal.getAppRoot() != null) {
                      lsHTML = replaceHTMLParm(lsHTML, "[ROOT]", mobjAppGlobal.getAppRoot());
                   } else {
                      lsHTML = replaceHTMLParm(lsHTML, "[ROOT]", "");
                   }
                }
                while (lsHTML.indexOf("[TEMPLATEROOT]") > 0) {
                   if (mobjAppGlobal.getAppRoot() != null) {
                      lsHTML = replaceHTMLParm(lsHTML, "[TEMPLATEROOT]", getTemplateRoot());
                   } else {
                      lsHTML = replaceHTMLParm(lsHTML, "[TEMPLATEROOT]", "");
                   }
                }
                while (lsHTML.indexOf("[TEMPLATEPATH]") > 0) {
                   if (getTemplatePath() != null) {
                     lsHTML = replaceHTMLParm(lsHTML, "[TEMPLATEPATH]", getTemplatePath());
                   } else {
                     lsHTML = replaceHTMLParm(lsHTML, "[TEMPLATEPATH]", "");
                   }
                }
                while (lsHTML.indexOf("[HELPROOT]") > 0) {
                   if (mobjAppGlobal.getAppRoot() != null) {
                      lsHTML = replaceHTMLParm(lsHTML, "[HELPROOT]", mobjAppGlobal.getHelpRoot());
                   } else {
                      lsHTML = replaceHTMLParm(lsHTML, "[HELPROOT]", "");
                   }
                }

                // Collect the key which will include the file name and the section name
                try {
                  // The key starts with the file name up to and including its last dot. For
                  // example, ".../report.htm" gives "report.".
                  if (msFileName.startsWith("http:") || msFileName.startsWith("https:")) {
                    // Template name follows the last slash of the URL
                    lsKey = msFileName.substring(msFileName.lastIndexOf("/") + 1, msFileName.lastIndexOf(".") + 1);
                  } else {
                    // Template name follows the last file separator of the path
                    lsKey = msFileName.substring(msFileName.lastIndexOf(System.getProperty("file.separator")) + 1, msFileName.lastIndexOf(".") + 1);
                  }
                  // The formulation of the section name depends on alias and on comment style or xml
                  // style syntax.

                  // no alias, comment style template
                  if ((lsAlias == null) && !(isXMLStyleTemplate())) {
                     // substring(8) skips "<!--end ". For example, "<!--end header-->" gives the
                     // key "report.header".
                     lsKey += lsInputString.substring(8, lsInputString.indexOf("-->"));

                  // no alias, xml style template
                  } else if ((lsAlias == null) && isXMLStyleTemplate()) {
                     Hashtable lhSectionClose = msParseXMLElement(lsInputString);
                     lsKey +=  lhSectionClose.get("name").toString();
                     // Hyphens become spaces across the whole key. For example, "</op:page-head>"
                     // gives "report.page head".
                     lsKey = lsKey.replace('-',' ');

                  // alias, xml style template
                  } else if ((lsAlias != null) && isXMLStyleTemplate()) {
                     Hashtable lhSectionClose = msParseXMLElement(lsInputString);
                     lsKey +=  lhSectionClose.get("name").toString();
                     lsKey = lsKey.replace('-',' ');

                     // replace the file name part of the key with the alias
                     if (lsKey.indexOf(".") > -1) {
                        String lsXMLSectionPart[] = CommonRtns.split( lsKey, "." );
                        lsKey = lsXMLSectionPart[1];
                     }
                     lsKey = lsAlias + "." + lsKey;

                  // alias, comment style template
                  } else {
                     lsKey = lsAlias + "." + lsInputString.substring(8, lsInputString.indexOf("-->"));
                  }

                  // <File name>.<sectionkey> is the index for the hashtable. The first section
                  // stored under a key is kept.
                  if (!mobjHTMLSection.containsKey(lsKey)) {
                    mobjHTMLSection.put(lsKey, lsHTML);
                  }
                  lsHTML = new String();
                } catch (Exception lobjException) {
                  mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
                     "msProcessTemplate", 0L,
                     3, "Template " + msFileName + "; HTML: " + lsHTML, null,null);
                  mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
                     "msProcessTemplate", 2L,
                     3, "key=" + lsKey, null,null);
                  mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
                     "msProcessTemplate", 1L,
                     3, "Unable to add template section to hash table: " +
                     lsInputString + (isXMLStyleTemplate()? " (XML Style Template)":" (Comment Style Template)"),
                     lobjException, null);
                  throw new Exception("Unable to add template section to hash table: " + lsInputString);
                }
             }
           } catch (Exception lobjException) {
             mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
                 "msProcessTemplate", 1L,
                 3, "Unable to process template section: " + lsInputString,
                 lobjException, null);
             throw new Exception("Unable to process template section: " +
                 lsInputString + lobjException.getMessage());
           }
         }
      } catch (Exception lobjException) {
        mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
            "msProcessTemplate", 2L,
            3, "Unable to process template file: " + msFileName, lobjException, null);
        throw new Exception(lobjException.toString());
      } finally {
        if (lobjInStream != null) {
          lobjInStream.close();
        }

      }
   }

   /**
    * Parses an XML element and returns the key value pairs to a hashtable.
    *
    * @return Hashtable element and attribute keys for an XML section element
    * @exception Exception throws unmanageable errors
    */
   private Hashtable msParseXMLElement(String lsSectionData) throws Exception {
     String
        lsXMLKey = new String(),
        lsXMLValue = null;

     try {
       // XML elements are written as op:elementname attributes, where each value is within quotes
       mobjXMLElement.clear();

       // Only the text before the first '>' is parsed. Attribute values therefore must not contain
       // '>'.
       String lsXMLElement = lsSectionData.substring(0,lsSectionData.indexOf(">"));
       String lsXMLPart[] = CommonRtns.split( lsXMLElement, ":" );
       String lsXMLElementName[] = CommonRtns.split( lsXMLPart[1], " " );
       mobjXMLElement.put("name", lsXMLElementName[0]);

       // Skips "<op:" plus the element name, then splits on quotes so that even entries are
       // "name=" and odd entries are values. For example, `<op:include src="a.htm">` yields
       // include.src = a.htm. "length" is the tag length including '>', here 24.
       String lsAttributes[] = CommonRtns.split( lsXMLElement.substring(lsXMLElementName[0].length() + 4), "\"" );
       mobjXMLElement.put("length",CommonRtns.itoa(lsXMLElement.length() + 1));
       for (int i = 0; i < lsAttributes.length; i += 2) {

         if (lsAttributes[i].indexOf("=") > 0) {
           lsXMLKey = lsXMLElementName[0] + "." + lsAttributes[i].substring(0,lsAttributes[i].length() - 1).trim();
           lsXMLValue = lsAttributes[i + 1].trim();
           // If an attribute repeats, the first value is kept.
           if (!mobjXMLElement.containsKey(lsXMLKey)) {
             mobjXMLElement.put(lsXMLKey, lsXMLValue);
           }
         }
       }
     } catch (Exception lobjException) {
        mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
            "msParseXMLElement", 0L, 3,
            "An exception occurred while parsing an XML element in a template.", lobjException, null);
        throw new Exception(lobjException.toString());
     }
     return mobjXMLElement;
   }

   /**
    * Replaces the merge statements in each section with the HTML of the referenced section
    *
    * @exception Exception throws unmanageable errors
    */
   private void msMergeTemplateSections() throws Exception {
      String lsMergeStatement = "", lsSectionKey = null, lsSectionData = null;
      try {
         Enumeration lobjHTMLSectionKeys = mobjHTMLSection.keys();

         // Replacing the value of an existing key while enumerating keeps the key set unchanged,
         // so the enumeration stays valid.
         while (lobjHTMLSectionKeys.hasMoreElements()) {
            lsSectionKey = (String)lobjHTMLSectionKeys.nextElement();
            lsSectionData = (String)mobjHTMLSection.get(lsSectionKey);

            // Check to see if there are merge statements in the HTML
            while(    (lsSectionData.indexOf("<!--merge ") > 0) 
                   || (lsSectionData.indexOf("<op:merge ") > 0)                  
                   ) {
              StringBuffer lsbNewSection = new StringBuffer();
              int 
                 liMergeTagPosition;

              // find the merge tag
              if (isXMLStyleTemplate()) {
                liMergeTagPosition = lsSectionData.indexOf("<op:merge ");
              } else {
                liMergeTagPosition = lsSectionData.indexOf("<!--merge ");
              }

              lsbNewSection.append(lsSectionData.substring(0, liMergeTagPosition));

              // Get the name of the section to be merged
              int
                 liMergeTagLength;
              if (isXMLStyleTemplate()) {
                Hashtable lhMergeParameters = msParseXMLElement(lsSectionData.substring(lsSectionData.indexOf("<op:merge ")));
                lsMergeStatement = (lhMergeParameters.get("merge.section")).toString();
                liMergeTagLength = CommonRtns.atoi( (lhMergeParameters.get("length")).toString() );
              } else {
                lsMergeStatement = lsSectionData.substring(liMergeTagPosition + 10);
                lsMergeStatement = lsMergeStatement.substring(0, lsMergeStatement.indexOf("-->"));
                // A comment merge tag is "<!--merge " (10 characters), then the name, then "-->"
                // (3 characters). For example, "<!--merge header-->" is 19 characters long.
                liMergeTagLength = 10 + lsMergeStatement.length() + 3;
              }

              // If the merge statement has a period and a file name with it, then
              // continue, otherwise, append the key's file name to the section name
              // so that the merge command can find it.
              if (lsMergeStatement.indexOf(".") == -1) {
                lsMergeStatement = lsSectionKey.substring(0, lsSectionKey.indexOf(".") + 1) + lsMergeStatement;
              }

              // Get the merge text from the hash table and merge it with this section's html
              // beginning section html
              try {
                // A missing section makes get return null, so toString throws. That is reported as
                // an unknown merge section.
                lsbNewSection.append(mobjHTMLSection.get(lsMergeStatement).toString());
              } catch (Exception lobjExceptionA) {
                throw new Exception("Unable to locate template section for merge: " + lsMergeStatement);
              }

              // end section html
              lsbNewSection.append(lsSectionData.substring( liMergeTagPosition + liMergeTagLength) );
              mobjHTMLSection.put(lsSectionKey, lsbNewSection.toString());
              lsSectionData = lsbNewSection.toString();
            }
         }
      } catch (Exception lobjException) {
        mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
           "msMergeTemplateSections", 0L,
           3, "An exception occurred while merging a nested template.",
           lobjException, null);
        throw new Exception(lobjException.toString());
      }
   }

   /**
    * Processes the HTML hashtable until all values between the column and column end
    * markers has been replicated for each column in the array.
    *
    * @return report HTML contained in the html template
    * @exception Exception throws unmanageable errors
    */
   public Hashtable gfobjProcessTemplate() throws Exception {
      // Results go into a new table, so the stored sections stay unexpanded and this method can
      // run again with other column settings.
      Hashtable lobjHTMLSection = new Hashtable();
      String lsColDef = null, lsEndOfHTMLString = null, lsSectionKey = null, lsSectionData = null;

      try {
         Enumeration lobjHTMLSectionKeys = mobjHTMLSection.keys();

         while (lobjHTMLSectionKeys.hasMoreElements()) {
            lsSectionKey = (String)lobjHTMLSectionKeys.nextElement();
            lsSectionData = (String) mobjHTMLSection.get(lsSectionKey);

            // Widen the row header width to span all amount columns
            while((miAmountColWidth * miAmountColumnCount != miAmountColWidth) &&
                  lsSectionData.indexOf("width=" + Integer.toString(miRowHeaderWidth + miAmountColWidth)) > 0) {
               lsSectionData = replaceHTMLParm(lsSectionData, "width=" + Integer.toString(miRowHeaderWidth + miAmountColWidth),
                                  "width=" + Integer.toString(miRowHeaderWidth + (miAmountColWidth * miAmountColumnCount)));
            }

            // Set the width/column for the sub-total lines
            while (lsSectionData.indexOf("COLSPAN=99") > 0) {
               // 99 acts as a placeholder. COLSPAN=99 becomes the column count minus one, and
               // width=99 becomes the larger of the default and current amount column widths.
               lsSectionData = replaceHTMLParm(lsSectionData, "COLSPAN=99", "COLSPAN=" + String.valueOf(miColumnCount-1));
            }

            while (lsSectionData.indexOf("width=99") > 0) {
               lsSectionData = replaceHTMLParm(lsSectionData, "width=99",
                                  "width=" + String.valueOf(Math.max(miDefaultAmountColWidth,miAmountColWidth)));
            }

            // Set the maximum report width
            while (lsSectionData.indexOf("width=919") > 0) {
              lsSectionData = replaceHTMLParm(lsSectionData,
                  "width=919",
                  "width=" + String.valueOf(Math.max(miMinimumReportWidth,1 + (miAmountColumnCount * miAmountColWidth)+ miRowHeaderWidth)));
            }

            // Are there any column repetition sections available?
            while (lsSectionData.indexOf("<!--col-->") > 0) {
               lsColDef = lsSectionData.substring(lsSectionData.indexOf("<!--col-->") + 10,
                                          lsSectionData.indexOf("<!--colend-->"));
               lsEndOfHTMLString = lsSectionData.substring(lsSectionData.indexOf("<!--colend-->") + 13);
               lsSectionData = lsSectionData.substring(0, lsSectionData.indexOf("<!--col-->"));

               // loop through the column count and replicate HTML sections for each column
               for (int liSub = 1; liSub <= miAmountColumnCount; liSub++) {
                  String lsThisColDef = lsColDef;
                  // Are there any column specific HTML values defined in the template?
                  if (mobjHTMLSection.containsKey(lsSectionKey + " " + liSub)) {
                     lsThisColDef = (String)mobjHTMLSection.get(lsSectionKey + " " + liSub);
                  }

                  // should the column be wrapped in column markers?
                  if (mbCompress) {
                    lsSectionData = lsSectionData + lsThisColDef;
                  } else {
                    lsSectionData = lsSectionData + "<!--cs-->" + lsThisColDef + "<!--ce-->";
                  }
               }
               lsSectionData = lsSectionData + lsEndOfHTMLString;
            }
            lobjHTMLSection.put(lsSectionKey, lsSectionData);
         }
         return lobjHTMLSection;
      } catch (Exception lobjException) {
         mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
            "gfobjProcessTemplate", 0L,
            3, "An exception occurred while processing a template.",
            lobjException, null);
         throw new Exception(lobjException.toString());
      }
   }


   /**
    * Processes the HTML hashtable until all values between the column and column end
    * markers have been replicated for each column in the array.
    *
    * @return report HTML contained in the html template
    * @exception Exception throws unmanageable errors
    */
   public Hashtable gfobjProcessXMLTemplate() throws Exception {
      Hashtable lobjHTMLSection = new Hashtable();
      String lsColDef = null, lsEndOfHTMLString = null, lsSectionKey = null, lsSectionData = null;
      double ldFontSize = 10;

      try {
        // The font size is computed once and used for every column of every section.
        ldFontSize = getReportFontSize();
        Enumeration lobjHTMLSectionKeys = mobjHTMLSection.keys();

        while (lobjHTMLSectionKeys.hasMoreElements()) {
           lsSectionKey = (String)lobjHTMLSectionKeys.nextElement();
           lsSectionData = (String)mobjHTMLSection.get(lsSectionKey);

           // Are there any column repetition sections available?
            while (lsSectionData.indexOf("<op:col>") > 0) {
               lsColDef = lsSectionData.substring(lsSectionData.indexOf("<op:col>") + 8,
                                                  lsSectionData.indexOf("</op:col>"));
               lsEndOfHTMLString = lsSectionData.substring(lsSectionData.indexOf("</op:col>") + 9);
               lsSectionData = lsSectionData.substring(0, lsSectionData.indexOf("<op:col>"));

               // loop through the column count and replicate HTML sections for each column
               for (int liSub = 1; liSub <= miAmountColumnCount; liSub++) {
                  lsSectionData = lsSectionData + lsColDef;

                  // now substitute the applicable column parameters (ordinal, width, font size)
                  if (lsSectionData.indexOf("[COLUMN_ORDINAL]") > 0) {
                    lsSectionData = replaceHTMLParm(lsSectionData, "[COLUMN_ORDINAL]", CommonRtns.itoa(liSub) );
                  }
                  if (lsSectionData.indexOf("[WIDTH]") > 0) {
                    lsSectionData = replaceHTMLParm(lsSectionData, "[WIDTH]", CommonRtns.dtoa(getColumnDisplaySizes(liSub)));
                  }
                  if (lsSectionData.indexOf("[FONT-SIZE]") > 0) {
                    lsSectionData = replaceHTMLParm(lsSectionData, "[FONT-SIZE]", CommonRtns.dtoa(ldFontSize));
                  }
               }
               lsSectionData = lsSectionData + lsEndOfHTMLString;
            }
            lobjHTMLSection.put(lsSectionKey, lsSectionData);
          }
         return lobjHTMLSection;
      } catch (Exception lobjException) {
         mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
            "gfobjProcessXMLTemplate", 0L,
            3, "An exception occurred while processing an XML style template.",
            lobjException, null);
         throw new Exception(lobjException.toString());
      }
   }

    /**
     * Remove comments from the template
     * Note: This field is case sensitive
     *
     * @param inHTML HTML that contains the comments
     * @param inKey The code that indicates the location
     * in the HTML that the comments need to be modified.
     * @return handle to the parsed html string
     * @exception Exception throws unmanageable errors
     */
    private String removeCommentMarkers(String inHTML, String inKey)
      throws Exception {
      if (mbCompress) {
         try {
           // Find text ="<!--begin <Key value>-->"
           if (inHTML.indexOf("<!--begin " + inKey.substring(inKey.lastIndexOf(".") + 1)) >= 0) {

             // Remove begin statement
             String sBeginTag = "<!--begin " + inKey.substring(inKey.lastIndexOf(".") + 1) + "-->";
             if (inHTML.indexOf("<!--begin ") > -1) {
                inHTML = replaceHTMLParm(inHTML, sBeginTag, "");
             }

             // Remove end statement
             String sEndTag = "<!--end " + inKey.substring(inKey.lastIndexOf(".") + 1) + "-->";
             if (inHTML.indexOf("<!--end ") > -1) {
               inHTML = replaceHTMLParm(inHTML, sEndTag, "");
             }

           }

         } catch (Exception e) {
           // Report and exception ocurred
           mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
             "removeCommentMarkers", 1L,
             3, "removeCommentMarkers Failed.", e, null);

           // Return a message explaining the error.
           inHTML = "Error creating template: " + e.getMessage();
         }
      }
      return inHTML;
   }


   /**
    * Remove xml comments from the template
    *
    * @param inHTML HTML that contains the xml tags
    * @return handle to the parsed html string without xml tags
    * @exception Exception throws unmanageable errors
    */
   private String removeXMLCommentMarkers(String inHTML) throws Exception {
     String
       outHTML = "";
     int
       tagstartindex = 0,
       tagendindex = 0;

      if (mbCompress) {
         try {
                    
            // protect the report tags from the tag removal below
            inHTML = inHTML.replaceAll("<op:report/>", "<keep:report/>");
            inHTML = inHTML.replaceAll("<op:report-excluded-section>", "<keep:report-excluded-section>");
            inHTML = inHTML.replaceAll("</op:report-excluded-section>", "</keep:report-excluded-section>");
            
            // protect the nav-bar tags from the tag removal below
            inHTML = inHTML.replaceAll("<op:nav-bar", "<keep:nav-bar");
            inHTML = inHTML.replaceAll("</op:nav-bar>", "</keep:nav-bar>");

            // Take out all the op: tags except the <op:col> and </op:col> tags,
            // which are needed later to replicate the columns.
            outHTML = ""; 
            while (inHTML.indexOf("<op:") >= 0) { 
               tagstartindex = inHTML.indexOf("<op:");
               // An opening <op:col> is copied through unchanged, and any other op: tag is cut
               // from "<op:" to the next '>'.
               if (tagstartindex == inHTML.indexOf("<op:col>")) { 
                  // copy everything up to and including the <op:col> tag
                  outHTML = outHTML + inHTML.substring(0,inHTML.indexOf("<op:col>") + 8);
                  inHTML =  inHTML.substring(inHTML.indexOf("<op:col>") + 8);
               } else {
                  outHTML = outHTML + inHTML.substring(0,tagstartindex);
                  inHTML =  inHTML.substring(tagstartindex + 4);
                  tagendindex = inHTML.indexOf(">");
                  inHTML =  inHTML.substring(tagendindex + 1);
               }
            }
            outHTML = outHTML + inHTML;
                
            // now take out the ending tags 
            inHTML = outHTML;
            outHTML = ""; 
            while (inHTML.indexOf("</op:") >= 0) { 
               tagstartindex = inHTML.indexOf("</op:");
               // Closing tags are stripped the same way, except for </op:col>.
               if (tagstartindex == inHTML.indexOf("</op:col>")) { 
                  // copy everything up to and including the </op:col> tag
                  outHTML = outHTML + inHTML.substring(0,inHTML.indexOf("</op:col>") + 9);
                  inHTML =  inHTML.substring(inHTML.indexOf("</op:col>") + 9);
               } else {
                  outHTML = outHTML + inHTML.substring(0,tagstartindex);
                  inHTML =  inHTML.substring(tagstartindex + 5);
                  tagendindex = inHTML.indexOf(">");
                  inHTML =  inHTML.substring(tagendindex + 1);

               }
            }
            outHTML = outHTML + inHTML;
                
            outHTML = outHTML.replaceAll("<keep:report/>", "<op:report/>");
            outHTML = outHTML.replaceAll("<keep:report-excluded-section>","<op:report-excluded-section>");
            outHTML = outHTML.replaceAll("</keep:report-excluded-section>","</op:report-excluded-section>");
            outHTML = outHTML.replaceAll("<keep:nav-bar", "<op:nav-bar");
            outHTML = outHTML.replaceAll("</keep:nav-bar>", "</op:nav-bar>");

   
         } catch (Exception e) {
           // Report and exception ocurred
           mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
             "removeXMLCommentMarkers", 1L,
             3, "removeXMLCommentMarkers Failed.", e, null);

           inHTML = "Error removing xml template tags: " + e.getMessage();
         }
      }
      return outHTML;
   }

   /**
    * Replaces the first occurrence of a parameter in the HTML with its value.
    *
    * @param inHTML HTML document (or section)
    * @param inParmName parameter to replace in source document
    * @param inParmValue value to place in source document
    * @return string            inHTML with parm correctly assigned
    * @exception Exception throws unmanageable errors
    */
   private String replaceHTMLParm(String inHTML, String inParmName, String inParmValue) throws Exception {
      // Replaces only the first occurrence. A missing token makes substring throw, which is
      // reported as a template format error that includes the HTML.
      try {
         return inHTML.substring(0, inHTML.indexOf(inParmName)) + inParmValue +
                          inHTML.substring(inHTML.indexOf(inParmName) + inParmName.length());
      } catch (Exception e) {
        mobjAppGlobal.gsApplLogMessage(0, MS_CLASSNAME,
          "replaceHTMLParm", 1L,
          3, "replaceHTMLParm Failed.", e, null);
        throw new Exception("HTML Template format error: missing or bad token " + inParmName + "." + inHTML);
      }
   }

   /*************************************************
   ** Get/Set Methods
   *************************************************/

   /**
    * Is this template an XML style template?
    * @return boolean
    */
   public boolean isXMLStyleTemplate() {
      return mbXMLStyleTemplate;
   }

   /**
    * Set the template type to XML.
    * @param newMbXMLStyleTemplate
    */
   private void setXMLStyleTemplate(boolean newMbXMLStyleTemplate) {
      mbXMLStyleTemplate = newMbXMLStyleTemplate;
   }

   /**
    * Is this template the primary?
    * @return boolean
    */
   private boolean isPrimaryTemplate() {
      return mbPrimaryTemplate;
   }

   /**
    * Set the primary template.
    * @param newMbPrimaryTemplate
    */
   private void setPrimaryTemplate(boolean newMbPrimaryTemplate) {
      mbPrimaryTemplate = newMbPrimaryTemplate;
   }


   /**
    * Removes commented html and XML elements, if necessary.
    *
    */
   private void cleanupHTML() throws Exception {
      Enumeration lobjHTMLSectionKeys = mobjHTMLSection.keys();

      while (lobjHTMLSectionKeys.hasMoreElements()) {
         String lsKey = (String)lobjHTMLSectionKeys.nextElement();
         String lsHTML = (String) mobjHTMLSection.get(lsKey);
         lsHTML = removeCommentMarkers(lsHTML, lsKey);
         lsHTML = removeXMLCommentMarkers(lsHTML);
         mobjHTMLSection.put(lsKey, lsHTML);
       }
   }

  /**
   * Request level paths take priority over the global ones whenever a request block was given.
   */
  private String getTemplatePath() {
    if (mobjAppReqBlock != null) {
      return mobjAppReqBlock.getTemplatePath();
    } else {
      return mobjAppGlobal.getTemplatePath();
    }
  }

  private String getTemplateRoot() {
    if (mobjAppReqBlock != null) {
      return mobjAppReqBlock.getTemplateRoot();
    } else {
      return mobjAppGlobal.getTemplateRoot();
    }
  }

}
