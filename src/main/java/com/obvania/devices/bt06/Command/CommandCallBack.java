/*
 * Contract through which a command reports either its result bytes or an integer failure code.
 */
package com.obvania.devices.bt06.Command;

public interface CommandCallBack
{
   void onSuccess(byte[] result);   //完成

   void onFailure(int code);     //超时/错误
}
