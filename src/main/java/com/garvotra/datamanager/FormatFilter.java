package com.garvotra.datamanager;

import java.util.ArrayList;
import java.util.List;

public class FormatFilter implements DataFilter{

   List<DataFormatter> formatters = new ArrayList();

   public FormatFilter(Schemas schemas){
   }

   public void addDataFormatter(DataFormatter f){

   }

   public boolean run(RootNode rootNode) {
      throw new UnsupportedOperationException("Not supported yet.");
   }

}
