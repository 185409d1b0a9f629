// Stand-in for the game platform's HSPResult: a module's result code, message and detail; code 0 is success.
package com.hangame.hsp;

public class HSPResult {
   private final String mModule;
   private final int mCode;
   private final String mMessage;
   private String mDetail;

   private HSPResult(String module, int code, String message) {
      mModule = module;
      mCode = code;
      mMessage = message;
   }

   public static HSPResult getResult(String module, int code, String message) {
      return new HSPResult(module, code, message);
   }

   public void setDetail(String detail) {
      mDetail = detail;
   }

   public boolean isSuccess() {
      return mCode == 0;
   }

   public int getCode() {
      return mCode;
   }

   @Override
   public String toString() {
      return mModule + "(" + mCode + "): " + mMessage + (mDetail == null ? "" : " - " + mDetail);
   }
}
