/*
 * Implements the +COPS AT command for network operator selection. The set form asks the network
 * service to register automatically or on a given operator, and the read form reports mode,
 * format, operator and access technology from cached service state. The test form starts an
 * asynchronous network scan whose result is formatted later on a Handler. A service-state listener
 * fills the shared operator cache. Each selectNetwork call queues its Mode, and the completion
 * callback dequeues in call order. handlerDepsChanged must register the handler and callback
 * before commands arrive, and cleanUp undoes both and stops the listener.
 */
package com.motorola.atcmd.Extension;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.motorola.android.telephony.AtCmdCallbackListener;
import com.motorola.android.telephony.INetworkQueryServiceCallback;
import com.motorola.android.telephony.NetworkInfoExt;
import com.motorola.atcmd.base.AtCommandHandler;
import com.motorola.atcmd.base.AtCommandHandlerExtApi;
import com.motorola.atcmd.base.AtCommandLogUtil;
import com.motorola.atcmd.base.AtCommandResult;
import com.motorola.atcmd.base.ModemBase;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AtCOPS extends AtCommandHandler implements AtCommandHandlerExtApi {
    /**
     * True only between a successful registration in handlerDepsChanged and an unregister there or
     * in cleanUp; also gates the automatic fallback in onComplete.
     */
    private boolean mRegisterStatus = false;
    public final Mode getMode()
    {
        return this.mMode;
    }

    public final void setMode(Mode mode)
    {
        this.mMode= mode;
    }
    
    /**
     * Reads the flag the listener writes, under the same lock; it stays false until the first
     * service state arrives.
     */
    public boolean isPhoneModeAuto()
    {
        synchronized(mServiceStateData) { 
            return mServiceStateData.isAutoMode;
         }
    }
    
    public final Format getFormat()
    {
        return this.mFormat;
    }

    public final void setFormat(Format format)
    {
        this.mFormat= format;
    }
    /**
     * Defaults used by the set command when arguments are omitted and by the read command: mode 0
     * and format 2.
     */
    private Mode mMode= Mode.automatic;
    private Format mFormat= Format.numeric;
 /**
  * Set by the test command and cleared by mHandler or on a failed start; query results arriving
  * while it is false are dropped, so only one scan is outstanding.
  */
 private boolean mStartNetworkQuery = false;
 private ServiceStateData mServiceStateData = new ServiceStateData() {
 };
 /**
  * FIFO of modes for selection requests accepted by the network service; each matching completion
  * in onComplete removes the head, pairing results with requests in call order.
  */
 private Queue<Mode> mQueueOfSelectNetWorkOperation = new LinkedList<Mode>();
 
 /**
  * Operator cache shared between the listener thread and the command handlers; all access
  * synchronizes on the mServiceStateData instance.
  */
 private class ServiceStateData {
     // store the operator related info
     public String operatorAlphaLong = null;
     public String operatorAlphaShort = null;
     public String operatorNumeric = null;
     public boolean isAutoMode = false;
 };
 
 /**
  * Registered in the constructor and removed in cleanUp; stores the inverse of the
  * manual-selection flag plus all three operator name forms, even when they are null.
  */
 private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
 
  @Override
  public void onServiceStateChanged(ServiceState serviceState) {
   AtCommandLogUtil.logd("ATCMD", "Enter onServiceStateChanged()");
   if (serviceState == null) {
    AtCommandLogUtil.logd("ATCMD", "serviceState is null ");
    return;
   } else {
    AtCommandLogUtil.logd("ATCMD", "serviceState.getIsManualSelection() = " + serviceState.getIsManualSelection());
    synchronized(mServiceStateData) {           
       if (serviceState.getIsManualSelection() == false) {
        mServiceStateData.isAutoMode = true;
       } else {
        mServiceStateData.isAutoMode = false;
       }        
       mServiceStateData.operatorNumeric = serviceState.getOperatorNumeric();
       mServiceStateData.operatorAlphaLong = serviceState.getOperatorAlphaLong();
       mServiceStateData.operatorAlphaShort = serviceState.getOperatorAlphaShort();
       
       AtCommandLogUtil.logd("ATCMD", "mServiceStateData.operatorAlphaLong = " + mServiceStateData.operatorAlphaLong);
       AtCommandLogUtil.logd("ATCMD", "mServiceStateData.operatorAlphaShort = " + mServiceStateData.operatorAlphaShort);
       AtCommandLogUtil.logd("ATCMD", "mServiceStateData.operatorNumeric = " + mServiceStateData.operatorNumeric);
    }
   }
   return ;
  }
 };
 
 /**
  * A nonzero result counts as failure; only a failed manualOrAutomatic request triggers the
  * fallback, so a failed manual request just leaves the queue one entry shorter.
  */
 private AtCmdCallbackListener mAtCmdCallbackListener = new AtCmdCallbackListener() {

  @Override
  public void onComplete(int what, int operation, int result) {
   Mode selectNetWorkMode = null;
   AtCommandLogUtil.logd("ATCMD", "enter onComplete()!");
   // only the completion of a network selection operation is handled here
   if (what == 6000
     && operation == 500) {
    AtCommandLogUtil.logd("ATCMD", "what = " + what);
    AtCommandLogUtil.logd("ATCMD", "operation = " + operation);
    AtCommandLogUtil.logd("ATCMD", "result = " + result);
    synchronized(mQueueOfSelectNetWorkOperation) {
       if (mQueueOfSelectNetWorkOperation.isEmpty()) {
        AtCommandLogUtil.logd("ATCMD", "mQueueOfSelectNetWorkOperation is empty!");
        AtCommandLogUtil.loge("ATCMD", "there must be sth error! maybe the onComplete result mismatch with the selectNetwork operation!");
       } else {
        selectNetWorkMode = mQueueOfSelectNetWorkOperation.remove();
        AtCommandLogUtil.logd("ATCMD", "remove the mode:" + selectNetWorkMode + " from the mQueueOfSelectNetWorkOperation!");
        // Example: AT+COPS=4,2,"12345" queues manualOrAutomatic; a completion with result 1
        // dequeues it and, if still registered, requests automatic selection, which queues
        // Mode.automatic for the next completion.
        if (result != 0
          && selectNetWorkMode == Mode.manualOrAutomatic) {
         AtCommandLogUtil.logd("ATCMD", "For manualOrAutomatic mode: now the manual network select operation result is failed! the auto network select operation will be started!");
         AtCommandLogUtil.logd("ATCMD", "mRegisterStatus = " + mRegisterStatus);
         if (mRegisterStatus == true) {     
          try {
           // Runs while holding the queue lock; Java monitors are reentrant, so selectNetwork can
           // take the same lock here.
           selectNetwork(true, null, Mode.automatic);
          } catch (RemoteException e1) {
           e1.printStackTrace();
           
         } 
        }
       }
      }
     }     
  }
  }
 };
 
 public AtCOPS(ModemBase currModem) 
 {
     super(currModem);
     // Argument pattern: mode 0, 1, 3 or 4; format 0 or 2; operator as 1 to 16 non-comma
     // characters or a quoted string; access technology 0 to 6. Each later part is optional and
     // requires the earlier ones.
     this.mArgRegularExpr = "([0134](,[02](,(([^,]{1,16})|(\".*\"))(,[0123456])?)?)?)?";
     
     if (modembase == null) {
      AtCommandLogUtil.loge("ATCMD", "modembase is null");
     } else if (modembase.telephonyManager == null) {
      AtCommandLogUtil.loge("ATCMD", "modembase.telephonyManager is null");
     } else {
      modembase.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
     }
 }



 /**
  * Handles scan results posted by networkQueryServiceCallback and sends the deferred reply for the
  * ASYNC result of handleTestCommand; any message clears mStartNetworkQuery so the next test
  * command is accepted.
  */
 private Handler mHandler = new Handler() {
  @Override
  public void handleMessage(Message msg) {
   AtCommandLogUtil.logd("ATCMD", "Enter Handler().");
   AtCommandLogUtil.logd("ATCMD", "Handler(): mStartNetworkQuery = " + mStartNetworkQuery);
   if (mStartNetworkQuery == true) {
    switch (msg.what) {
    case 0: {
     AtCommandLogUtil.logd("ATCMD", "received ONQUERYCOMPLETE_MSG!");
     @SuppressWarnings("unchecked")
                 List<NetworkInfoExt> networkInfoArray = (List<NetworkInfoExt>) msg.obj;
     NetworkInfoExt.State state = NetworkInfoExt.State.UNKNOWN;
     String operAlphaLong = null;
     String operAlphaShort = null;
     String operAlphaNumeric = null;
     // Each network adds "(state,"long","short","numeric")," and the appendix begins with a comma,
     // so two networks give +COPS: (2,"A","a","111"),(1,"B","b","222"),,(0,1,3,4),(0,2).
     StringBuffer resp = new StringBuffer("+COPS: ");
     StringBuffer respAppendix = new StringBuffer(",(0,1,3,4),(0,2)");
     if (networkInfoArray != null) {
      if (!networkInfoArray.isEmpty()) {
       Iterator<NetworkInfoExt> it = networkInfoArray.iterator();
       while (it.hasNext()) {
        NetworkInfoExt networkInfo = it.next();
        state = networkInfo.getState();
        int intState = convertStateEnumvalueToIntvalue(state);                         
                // convertStateEnumvalueToIntvalue returns -1 for unmapped states; those are
                // reported as 0.
                if (intState > 3 || intState < 0) {
                 AtCommandLogUtil.logd("ATCMD", "state value is illegal:" + intState);
                 intState = 0; 
                }
        operAlphaLong = networkInfo.getOperatorAlphaLong();
        operAlphaShort = networkInfo.getOperatorAlphaShort();
        operAlphaNumeric = networkInfo.getOperatorNumeric();

        resp.append("(" + intState + ",");

        // A null name leaves its field empty but keeps the comma, so the entry always has four
        // positions.
        if (operAlphaLong != null)
         resp.append("\"" + operAlphaLong + "\"");
        resp.append(",");

        if (operAlphaShort != null)
         resp.append("\"" + operAlphaShort + "\"");
        resp.append(",");

        if (operAlphaNumeric != null)
         resp.append("\"" + operAlphaNumeric + "\"");
        resp.append("),");
       }
      } else {
       // An empty list and a null list both produce +COPS: (,,,),,(0,1,3,4),(0,2).
       resp = new StringBuffer("+COPS: (,,,),");
      }
     } else {
      resp = new StringBuffer("+COPS: (,,,),");
     }

     resp.append(respAppendix.toString());
     modembase.sendAtCommandResult(new AtCommandResult(resp.toString()));

     break;
    }
    case -1: {
     AtCommandLogUtil.logd("ATCMD", "received ONQUERYCOMPLETE_MSG_ERROR!");
     modembase.sendAtCommandResult(new AtCommandResult(AtCommandResult.ERROR));
     break;
    }
    // Other message codes go to the base Handler, but the query flag is still cleared below.
    default: {
     super.handleMessage(msg);
    }
    }
    mStartNetworkQuery = false;
    AtCommandLogUtil.logd("ATCMD", "Handler(): mStartNetworkQuery = " + mStartNetworkQuery);
   }
  }
 };
 /**
  * Replies through mHandler instead of directly. Status 0 posts code 0 with the list, and any
  * other status posts code -1, which yields ERROR. Results are ignored unless this handler started
  * the scan.
  */
 private INetworkQueryServiceCallback networkQueryServiceCallback = new INetworkQueryServiceCallback.Stub() {
  public void onQueryComplete(List<NetworkInfoExt> networkInfoArray,
    int status) throws RemoteException {

   AtCommandLogUtil.logd("ATCMD", "ENTER onQueryComplete()");
   AtCommandLogUtil.logd("ATCMD", "status = " + status);
   AtCommandLogUtil.logd("ATCMD", "onQueryComplete(): mStartNetworkQuery = " + mStartNetworkQuery);
   if (mStartNetworkQuery == true) {
    if (networkInfoArray != null) {
     AtCommandLogUtil.logd("ATCMD", "networkInfoArray is not null");
    } else {
     AtCommandLogUtil.logd("ATCMD", "networkInfoArray is null");
    }
    if (status == 0) {
     mHandler.sendMessage(mHandler.obtainMessage(
       0, networkInfoArray));
    } else {
     mHandler.sendMessage(mHandler
       .obtainMessage(-1));
    }
   }
  }
 };
 /**
  * Registers the callback and the +COPS parser entry only when all three services exist and it is
  * not yet registered. It unregisters once any service disappears while registered. A failed
  * registerCallback returns before parser registration, so the status stays false and the next
  * call retries.
  */
 public void handlerDepsChanged()
    {
  AtCommandLogUtil.logd("ATCMD", "Enter handlerDepsChanged()");

        if (modembase.telephonyAtCmdService != null&& modembase.networkQueryService != null 
                && modembase.networkService != null && !mRegisterStatus ) 
 {            
   try {
    modembase.telephonyAtCmdService.registerCallback(
      0,
      mAtCmdCallbackListener.callback);
    AtCommandLogUtil.logd("ATCMD", " registerCallback for the telephonyAtCmdService service!");
   } catch (RemoteException e) {
    e.printStackTrace();
    AtCommandLogUtil.loge("ATCMD", " RemoteException created in registerCallback for the telephonyAtCmdService service!");
    return;
   }
  modembase.getAtParser().register("+COPS", this);
  AtCommandLogUtil.logd("ATCMD", "registered into the atcmd fw!");
  mRegisterStatus = true; 
 } else if ((modembase.telephonyAtCmdService == null || modembase.networkQueryService == null
    || modembase.networkService == null) && mRegisterStatus) 
 {
  // The callback can only be removed while its service still exists; the parser entry is removed
  // either way.
  if (modembase.telephonyAtCmdService != null) {
   try {
    modembase.telephonyAtCmdService
      .unRegisterCallback(mAtCmdCallbackListener.callback);
    AtCommandLogUtil.logd("ATCMD", " unRegisterCallback for the telephonyAtCmdService service!");
   } catch (RemoteException e) {
    AtCommandLogUtil.loge("ATCMD", " RemoteException created in unRegisterCallback for the telephonyAtCmdService service!");
    e.printStackTrace();
   }
  }
  modembase.getAtParser().unregister("+COPS");
  AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
  mRegisterStatus = false;
 }
        
    }  

    /**
     * Validates the parsed arguments in order (types, mode, mode and argument-count rules, format,
     * operator rules), then stores format and starts any selection. Positions other than 2 must be
     * Integer, so a null there also fails the instanceof test and returns ERROR.
     */
    public AtCommandResult handleSetCommand(Object[] args) 
 {
  int i = 0;
  int number= args.length;
  // Omitted arguments fall back to the stored mode and format.
  int mode = getMode().getValue();
  int format = getFormat().getValue();
  NetworkInfoExt networkInfo = null;
  AtCommandResult result = new AtCommandResult(AtCommandResult.OK);
  String oper = null;
  AtCommandLogUtil.logd("ATCMD", "Enter handleSetCommand()");
  // A set command with no arguments returns OK and changes nothing.
  if (number == 0) {
   AtCommandLogUtil.logd("ATCMD", "args number is zero!!");
   return result;
  }
  for (i = 0; i < args.length; i++) {
   if (i == 2) continue;
   if (!(args[i] instanceof Integer)) {
    AtCommandLogUtil.logd("ATCMD", "args[" + i
      + "]type wrong! it is not a Integer. ");
    return new AtCommandResult(AtCommandResult.ERROR);
   }
  }
  if (number >= 1) {
   if(args[0] != null)
   {
    mode = ((Integer) args[0]).intValue();
    AtCommandLogUtil.logd("ATCMD", "mode = " + mode);
   }
  }
  if (number >= 2) {
   if(args[1] != null)
   {
    format = ((Integer) args[1]).intValue();
    AtCommandLogUtil.logd("ATCMD", "format = " + format);
   }
  }
  if(number >= 3) {
   if (args[2] != null)
   {
    // Surrounding quotes are stripped, so "\"12345\"" becomes 12345; an unquoted operator is used
    // as is.
    if (args[2].toString().matches("\".*\""))
    {
     oper = args[2].toString().substring(1, args[2].toString().length()-1);
    }
    else
    {
     oper = args[2].toString();
    }
    AtCommandLogUtil.logd("ATCMD", "oper = " + oper);     
   }
  }
  Mode m;
  try {
   m = Mode.valueOf(mode);
  } catch (IllegalArgumentException e) {
   AtCommandLogUtil.logd("ATCMD","mode IllegalArgumentException: " + e);
   return new AtCommandResult(AtCommandResult.ERROR);
  }
  // One argument must be 0 and two arguments must be 3. For example, AT+COPS=0 and AT+COPS=3,0
  // pass, while AT+COPS=1 and AT+COPS=1,2 return ERROR.
  if ((1 == number && m != Mode.automatic)
    || (2 == number && m != Mode.setonly)) {
   AtCommandLogUtil.logd("ATCMD", "Mode wrong!");
   return new AtCommandResult(AtCommandResult.ERROR);
  } 
  Format f;
  try {
   f = Format.valueOf(format);
  } catch (IllegalArgumentException e) {
   AtCommandLogUtil.logd("ATCMD","format IllegalArgumentException: " + e);
   return new AtCommandResult(AtCommandResult.ERROR);
  }
  // With an operator, the mode must be 1 or 4 and the format numeric: AT+COPS=1,2,"12345" passes,
  // while AT+COPS=1,0,"Name" and AT+COPS=0,2,"12345" return ERROR.
  if (number >= 3) {
   if (m == Mode.manual || m == Mode.manualOrAutomatic) {
    if (f != Format.numeric) {
     AtCommandLogUtil.logd("ATCMD", "format wrong!");
     return new AtCommandResult(AtCommandResult.ERROR);
    }
   } else {
    AtCommandLogUtil.logd("ATCMD", "mode wrong!");
    return new AtCommandResult(AtCommandResult.ERROR);
   }
  }

  // The format is stored before the selection request, so it stays changed even if the request
  // then fails with ERROR.
  if (number >= 2) {
   setFormat(f);
   AtCommandLogUtil.logd("ATCMD", "format type is :" + f.toString());
  } 
  AtCommandLogUtil.logd("ATCMD", "mode type is :" + m.toString());
  // The mode is stored only after the selection request succeeds; a manual mode with a null
  // operator is stored without any request.
  switch (m) {
  case setonly:
   setMode(m);
   break;

  case automatic:
   try {
    selectNetwork(true, null, Mode.automatic);
   } catch (RemoteException e1) {
    e1.printStackTrace();
    return new AtCommandResult(AtCommandResult.ERROR);
   }

   setMode(m);         
   break;

  case manual:   
   if(oper != null) {
       networkInfo = new NetworkInfoExt(null,null,oper,null);

    try {
     selectNetwork(false, networkInfo, Mode.manual);
    } catch (RemoteException e) {
     e.printStackTrace();
     return new AtCommandResult(AtCommandResult.ERROR);
    } 
   }
   setMode(m);         
   break;

  case manualOrAutomatic:
   
   if(oper != null) {
       networkInfo = new NetworkInfoExt(null,null,oper,null);
       try {
     selectNetwork(false, networkInfo, Mode.manualOrAutomatic);
    } catch (RemoteException e) {
     e.printStackTrace();
     return new AtCommandResult(AtCommandResult.ERROR);
    } 
   }
   setMode(m);         
   break;           

  default:
   result = new AtCommandResult(AtCommandResult.ERROR);
   break;
  }
  return result;
 }

    /**
     * For stored modes 0 and 1 the reported mode comes from the live service state (0 automatic, 1
     * manual), not the stored value; modes 3 and 4 are echoed back. With the numeric format on
     * UMTS this gives +COPS: 0,2,"12345",2. With no cached name for the format, only +COPS: 0 is
     * returned.
     */
    public AtCommandResult handleReadCommand()
    {

        int act = 0;
        Format f = getFormat();
        Mode m = getMode();
        int mode = -1;
        String oper = null;
        String resp = null;
        AtCommandLogUtil.logd("ATCMD", "Enter handleReadCommand()");
         AtCommandLogUtil.logd("ATCMD", "mode type is :" + m.toString());
         switch(m)
         {
          case automatic:
          case manual: 
           if(isPhoneModeAuto()) {
            mode = 0;
           } else {
            mode = 1;
           }
           break;
          case setonly:
          case manualOrAutomatic:
           mode = m.getValue();
           break;
          
          default:
           AtCommandLogUtil.logd("ATCMD", "mode is illegal :" + m.toString());
           return new AtCommandResult(AtCommandResult.ERROR);
         }
         synchronized(mServiceStateData)
         {
          switch(f)
          {
          case longFormatAlphanumeric:
           if(mServiceStateData.operatorAlphaLong != null)
                oper = mServiceStateData.operatorAlphaLong;
           break;
          case shortFormatAlphanumeric:
           if(mServiceStateData.operatorAlphaShort != null)
                oper = mServiceStateData.operatorAlphaShort;
           break;
          case numeric:
              if(mServiceStateData.operatorNumeric != null)
               oper = mServiceStateData.operatorNumeric;
           break;
          default:
           AtCommandLogUtil.logd("ATCMD", "format is illegal :" + f.toString());
           return new AtCommandResult(AtCommandResult.ERROR);
         }
         }
         if (oper != null)
         {
          // The access technology field is left out when getAct returns -1.
          act = getAct();
          if (act != -1){
           resp = "+COPS: "+mode+","+f.getValue()+",\"" + oper + "\"," + act;
          } else{
           resp = "+COPS: "+mode+","+f.getValue()+",\"" + oper + "\"";
          } 
         }
         else
          resp = "+COPS: "+mode;

         return new AtCommandResult(
           resp);
    }
    

    /**
     * Maps scan states to +COPS stat values 0 to 3; any other state gives -1, which the Handler
     * replaces with 0.
     */
    private int convertStateEnumvalueToIntvalue(NetworkInfoExt.State state){
     int intValue = -1;
     if(state == NetworkInfoExt.State.UNKNOWN ) {
      intValue = 0;
     }
     else if(state == NetworkInfoExt.State.AVAILABLE) {
      intValue = 1;
     }
     else if(state == NetworkInfoExt.State.CURRENT) {
      intValue = 2;
     }
     else if(state == NetworkInfoExt.State.FORBIDDEN) {
      intValue = 3;
     }
     return intValue;                         
    }

    /**
     * A second test command while a scan is outstanding returns ERROR. The flag is set before
     * starting the scan so that an early callback is not dropped, and reset if the start throws.
     */
    public AtCommandResult handleTestCommand() 
    {    	
  AtCommandLogUtil.logd("ATCMD", "Enter handleTestCommand()");
  if (mStartNetworkQuery == true) {
   AtCommandLogUtil.logd("ATCMD", "there is a test command is still in progress!");
   return new AtCommandResult(AtCommandResult.ERROR);
        } else {
   mStartNetworkQuery = true;
   AtCommandLogUtil.logd("ATCMD", "handleTestCommand(): mStartNetworkQuery = " + mStartNetworkQuery + "to prevent the query complete result from UI!");
   try {    

    AtCommandLogUtil.logd("ATCMD", "modembase.networkQueryService.startNetworkQuery()");
    modembase.networkQueryService
      .startNetworkQuery(networkQueryServiceCallback);
   } catch (RemoteException e) {
    e.printStackTrace();
    AtCommandLogUtil
      .loge("ATCMD", e.toString());
    mStartNetworkQuery = false;
    AtCommandLogUtil.logd("ATCMD", "handleTestCommand(): mStartNetworkQuery = " + mStartNetworkQuery + "to make the continious test command can be processed!");
    return new AtCommandResult(AtCommandResult.ERROR);
   }

   // the final response is sent later from mHandler
   return new AtCommandResult(AtCommandResult.ASYNC);
        }  
    }
    
    /**
     * Holds the queue lock across the remote call and the enqueue, so a completion handled in
     * onComplete waits until this request's mode is queued. A RemoteException propagates with
     * nothing queued.
     */
    private void selectNetwork(boolean auto, NetworkInfoExt networkInfo, Mode selectNetworkMode) throws RemoteException {
     synchronized(mQueueOfSelectNetWorkOperation) {
      AtCommandLogUtil.logd("ATCMD", "enter selectNetwork()!");
      AtCommandLogUtil.logd("ATCMD", "auto = " + auto);
      AtCommandLogUtil.logd("ATCMD", "networkInfo = " + networkInfo);
      AtCommandLogUtil.logd("ATCMD", "selectNetworkMode = " + selectNetworkMode);

      try
      {
       modembase.networkService.selectNetwork(auto, networkInfo);
       AtCommandLogUtil.logd("ATCMD", "call method: modembase.networkService.selectNetwork(auto, networkInfo)");
      }
      catch(RemoteException e)
      {
          throw e;
      }
      mQueueOfSelectNetWorkOperation.add(selectNetworkMode);
      AtCommandLogUtil.logd("ATCMD", "add the mode:" + selectNetworkMode + " into mQueueOfSelectNetWorkOperation");
      return;
     }
    }

    /**
     * Undoes registration as in handlerDepsChanged, then stops the service-state listener before
     * the base cleanup.
     */
    public void cleanUp()
    {      
     AtCommandLogUtil.logd("ATCMD", "enter function cleanUp()");
     if (mRegisterStatus) {      
      if (modembase.telephonyAtCmdService != null) {
       try {
            modembase.telephonyAtCmdService
              .unRegisterCallback(mAtCmdCallbackListener.callback);
            AtCommandLogUtil.logd("ATCMD", " unRegisterCallback for the telephonyAtCmdService service!");
           } catch (RemoteException e) {
        AtCommandLogUtil.loge("ATCMD", " RemoteException created in unRegisterCallback for the telephonyAtCmdService service!");
        e.printStackTrace();
       }
      }
      modembase.getAtParser().unregister("+COPS");
      AtCommandLogUtil.logd("ATCMD", "unregistered from the atcmd fw!");
      mRegisterStatus = false; 
     }
     if (modembase != null && modembase.telephonyManager != null) {
      modembase.telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
     }
     super.cleanUp();
    }
    
    /**
     * Values are the numeric +COPS mode codes; the int overload of valueOf scans all constants and
     * throws for unknown codes, for example 5.
     */
    public enum Mode
    {
        automatic (0),
        manual (1),
        deregister (2),
        setonly (3),
        manualOrAutomatic (4);
      
        private final int value;
        
        Mode(int value) {
            this.value= value;
        }

        /**
         * Private, yet usable by the outer class, because it is a member of a nested enum.
         */
        private final int getValue() {
            return this.value;
        }
        
             public static final Mode valueOf(int i)
                 throws IllegalArgumentException
             {
                 Mode[] allMode = values();
                 for ( Mode it : allMode )
                 {
                     if ( it.getValue() == i )
                     {
                         return it;
                     }
                 }
                 throw new IllegalArgumentException("Mode IllegalArgumentException: " + i);
             } 
            
    }
    
    /**
     * Numeric +COPS format codes: 0 long name, 1 short name, 2 numeric operator code.
     */
    public enum Format
    {
        longFormatAlphanumeric (0),
        shortFormatAlphanumeric (1),
        numeric (2);
        
        private final int value;
        
        Format(int value) {
            this.value = value;
        }
        
        public final int getValue() {
            return this.value;
        }

             /**
              * Same lookup as Mode.valueOf(int); handleSetCommand maps the exception to ERROR.
              */
             public static final Format valueOf(int i)
                 throws IllegalArgumentException
             {
                 Format[] allFormat = values();
                 for ( Format it : allFormat )
                 {
                     if ( it.getValue() == i )
                     {
                         return it;
                     }
                 }
                 throw new IllegalArgumentException("Format IllegalArgumentException: " + i);
             } 
    }
    
    /**
     * Maps the current network type to a +COPS access technology number; GPRS gives 0 and HSPA
     * gives 6. Any type not listed returns -1, so handleReadCommand omits the field.
     */
    private int getAct()
    {
     int act = -1;
     int networkType = modembase.telephonyManager.getNetworkType();
      
     AtCommandLogUtil.logd("ATCMD", "getAct(): networkType = " + networkType);  
     switch(networkType)
     {
      case TelephonyManager.NETWORK_TYPE_GPRS:
       act = 0;
       break;
      case TelephonyManager.NETWORK_TYPE_UMTS:
       act = 2;
       break;
      case TelephonyManager.NETWORK_TYPE_EDGE:
       act = 3;
       break;
      case TelephonyManager.NETWORK_TYPE_HSDPA:
       act = 4;
       break;
      case TelephonyManager.NETWORK_TYPE_HSUPA:
       act = 5;
       break;
      case TelephonyManager.NETWORK_TYPE_HSPA:
       act = 6;
       break;
      default:
       break;
     }    
     AtCommandLogUtil.logd("ATCMD", "getAct(): act = " + act);  
     return act;
    }

}
