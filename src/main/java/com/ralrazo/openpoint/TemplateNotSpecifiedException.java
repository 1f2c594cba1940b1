package com.ralrazo.openpoint;

/**
 * This exception can be caught to allow the automatic use of the default
 * transformation template for the selected view.
 */
 public class TemplateNotSpecifiedException extends Exception
 {
   /**
    * Carries no message. Callers handle it by falling back to the view's default template.
    */
   public TemplateNotSpecifiedException() {
     super();
   }
   
   public TemplateNotSpecifiedException(String s) {
     super(s);
   } 
 }
