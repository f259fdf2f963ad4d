/*
 * A named sink for log messages: each message is logged at info level after the session's name, as
 * in "test: rows written by table: {item=1}".
 */
package com.garvotra.scraper;

import org.apache.log4j.Logger;

/**
 * The session a DataManager writes for. It logs what the DataManager tells it.
 */
public class ScrapingSession {

   private static Logger log = Logger.getLogger(ScrapingSession.class);

   private String name;

   public ScrapingSession(String name) {
      this.name = name;
   }

   public void log(String message) {
      log.info(name + ": " + message);
   }
}
