/*
 * Runs a command interpreter over an argument array and keeps configuration filtering sessions in
 * a static map keyed by session id. mxMain reads commands (init, run, release, releaseAll, print,
 * printAll, log) in sequence, and each command consumes its own operands. Processing stops after
 * the first command that yields false. init creates or reuses a session and initializes it, and
 * every later run, print or release for that id looks the session up in the shared map. run picks
 * one filtering path per relationship from the session's filter state and the instance's
 * effectivity flags.
 */
import com.dassault_systemes.vplm.config.appservices.interfaces.ConfigTrace;
import com.dassault_systemes.vplm.config.cfgdyn.CfgDynConfigSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import matrix.db.Context;
import matrix.util.MatrixException;

public class CfgDynFiltering_mxJPO 
{
    /**
     * Static, so sessions created during one mxMain call stay available to later calls on any
     * instance until release or releaseAll removes them; init is the only path that adds entries.
     */
    private static Map<String,CfgDynConfigSession> _mapSessions                 = new ConcurrentHashMap<String,CfgDynConfigSession>();
    
	/**
	 * Nothing is stored per instance; all session state lives in the static map, so the
	 * constructor arguments are ignored.
	 */
	public CfgDynFiltering_mxJPO (Context context, String[] args) 
    {		     
    }

	/**
	 * Returns "TRUE" only when every executed command returned true, and "FALSE" otherwise.
	 * Missing operands raise ArrayIndexOutOfBoundsException, and bad options or an unknown command
	 * raise MatrixException; either way processing ends there.
	 */
	public String mxMain(Context context, String[] args) throws Exception 
	{  	
		ConfigTrace.TraceIn("CfgDynFiltering", "mxMain");
		
		// Combined with &= after each command, so once any command returns false it stays false
		// and the loop below exits.
		boolean		result		= true;
		int		    iNbArgs		= 0;
        String      sCommand    = null;
        String      sMessage    = "Input arguments :";
        // Builds a single trace line listing all raw arguments before any parsing, so failing
        // calls can be diagnosed from the trace.
        for (iNbArgs=0; iNbArgs<args.length; iNbArgs++)
        {
        	sMessage = sMessage + " " + args[iNbArgs];
        }
        ConfigTrace.Trace("CfgDynFiltering", sMessage);
		try 
		{			
			// --- No argument, call the print all instance
			if (1 > args.length)
			{
			    // printAll always returns true, so a call with no arguments yields "TRUE" unless
			    // printing throws.
			    result &= printAll(context);
			} // --- fin if
			else
			{
				// iNbArgs now acts as a read cursor into args; each command branch advances it
				// past exactly the operands it consumed, so the next loop pass lands on the next
				// command word.
				iNbArgs = 0;
			
				// Commands after the one that made result false are never executed, for example
				// "release S1 print S2" skips print if release returned false.
				while ((iNbArgs < args.length) && result)
				{
					sCommand = args[iNbArgs];
					// Step past the command word so operand reads below start at its first
					// operand.
					iNbArgs++;

					if ("init".equalsIgnoreCase( sCommand))
					{
						// The session id must directly follow "init"; if init is the last
						// argument, this index is out of range and the catch block reports it.
						String        sSessionId                  = args[iNbArgs];
						// A null list or string means the option never appeared, and init receives
						// null for it.
						List<String>  rootPathInstancesUUID       = null;
						List<String>  compiledFormList            = null;
						String        compoMatrix                 = null;
						String        staticMapping               = null;
						String        erWithMatrix                = null;
 	                    String        staticMappingOnInstance     = null;
						// Remembers the most recent option keyword so that following plain values
						// are attached to that option.
						String        pOption                     = null;
						iNbArgs++;

						// Consumes every remaining argument, so nothing after init is read as a
						// command. For example "init S1 rootpath u1 release S1" adds "release" and
						// "S1" to the root path list instead of releasing.
						for (; iNbArgs < args.length; iNbArgs++)
						{
	        				// Keywords match case-insensitively; a value spelled like a keyword is
	        				// always taken as the keyword.
	        				if ("rootpath".equalsIgnoreCase( args[iNbArgs]))
						    {
						    	if (null != rootPathInstancesUUID)
						    	{
			                        ConfigTrace.TraceOut("CfgDynFiltering");
						    		throw new MatrixException("Arg rootpath already defined");
						    	} // --- if (null != rootPathInstancesUUID)
						    	// Sized to args.length because the number of root path values can
						    	// never exceed the number of arguments.
						    	rootPathInstancesUUID = new ArrayList<String>(args.length);
						    	pOption = args[iNbArgs];
	        				} // --- if ("rootpath".equalsIgnoreCase( args[iNbArgs]))
	        				else if ("binary".equalsIgnoreCase( args[iNbArgs]))
							{
						    	if (null != compiledFormList)
						    	{
			                        ConfigTrace.TraceOut("CfgDynFiltering");
						    		throw new MatrixException("Arg binary already defined");
						    	} // --- if (null != compiledFormList)
						    	compiledFormList = new ArrayList<String>();
						    	pOption = args[iNbArgs];
	        				} // --- if ("binary".equalsIgnoreCase( args[iNbArgs]))
	        				else if ("compoMatrix".equalsIgnoreCase( args[iNbArgs]))
							{
						    	// The repeat check depends on a value having been stored, because
						    	// the string is assigned only when a value follows the keyword.
						    	if (null != compoMatrix)
						    	{
			                        ConfigTrace.TraceOut("CfgDynFiltering");
						    		throw new MatrixException("Arg compoMatrix already defined");
						    	} // --- if (null != compoMatrix)
						    	pOption = args[iNbArgs];
	        				} // --- if ("compoMatrix".equalsIgnoreCase( args[iNbArgs]))
	        				else if ("staticMapping".equalsIgnoreCase( args[iNbArgs]))
							{
						    	if (null != staticMapping)
						    	{
			                        ConfigTrace.TraceOut("CfgDynFiltering");
						    		throw new MatrixException("Arg staticMapping already defined");
						    	} // --- if (null != staticMapping)
						    	pOption = args[iNbArgs];
	        				} // --- if ("staticMapping".equalsIgnoreCase( args[iNbArgs]))
	        				else if ("ERWithMatrix".equalsIgnoreCase( args[iNbArgs]))
							{
						    	if (null != erWithMatrix)
						    	{
			                        ConfigTrace.TraceOut("CfgDynFiltering");
						    		throw new MatrixException("Arg ERWithMatrix already defined");
						    	} // --- if (null != erWithMatrix)
						    	pOption = args[iNbArgs];
	        				} // --- if ("ERWithMatrix".equalsIgnoreCase( args[iNbArgs]))
	        				else if ("staticMappingOnInstance".equalsIgnoreCase( args[iNbArgs]))
							{
						    	if (null != staticMappingOnInstance)
						    	{
			                        ConfigTrace.TraceOut("CfgDynFiltering");
						    		throw new MatrixException("Arg staticMappingOnInstance already defined");
						    	} // --- if (null != staticMappingOnInstance)
						    	pOption = args[iNbArgs];
	        				} // --- if ("staticMappingOnInstance".equalsIgnoreCase( args[iNbArgs]))
	        				else
	        				{
	        					// A plain value before any keyword has no option to belong to, for
	        					// example "init S1 u1" fails on "u1".
	        					if (null == pOption)
	        					{
			                        ConfigTrace.TraceOut("CfgDynFiltering");
	        						throw new MatrixException("Unexpected arg: " + args[iNbArgs]);
	        					} // --- if (null == pOption)
	        					else if ("rootpath".equalsIgnoreCase( pOption))
							    {
							    	rootPathInstancesUUID.add(args[iNbArgs]);
	        					} // --- else if ("rootpath".equalsIgnoreCase( pOption))
	        					else if ("binary".equalsIgnoreCase( pOption))
	        					{
							    	compiledFormList.add(args[iNbArgs]);
	        					} // --- else if ("binary".equalsIgnoreCase( pOption))
	        					else if ("compoMatrix".equalsIgnoreCase( pOption))
	        					{
							    	// Single-valued options keep the last value given, so
							    	// "compoMatrix A B" leaves compoMatrix as "B".
							    	compoMatrix = args[iNbArgs];
	        					} // --- else if ("compoMatrix".equalsIgnoreCase( pOption))
	        					else if ("staticMapping".equalsIgnoreCase( pOption))
	        					{
							    	staticMapping = args[iNbArgs];
	        					} // --- else if ("staticMapping".equalsIgnoreCase( pOption))
	        					else if ("ERWithMatrix".equalsIgnoreCase( pOption))
	        					{
							    	erWithMatrix = args[iNbArgs];
	        					} // --- else if ("ERWithMatrix".equalsIgnoreCase( pOption))
	        					else if ("staticMappingOnInstance".equalsIgnoreCase( pOption))
	        					{
							    	staticMappingOnInstance = args[iNbArgs];
	        					} // --- else if ("staticMappingOnInstance".equalsIgnoreCase( pOption))
	        				} // --- else
						} // --- for (; iNbArgs < args.length; iNbArgs++)
						
						// "binary" must be followed by at least one value, while "rootpath" with
						// no values is accepted and passes an empty list.
						if ((null != compiledFormList) && compiledFormList.isEmpty())
				    	{
	                        ConfigTrace.TraceOut("CfgDynFiltering");
				    		throw new MatrixException("Unexpected binary arg without value ");
				    	} // --- if ((null != compiledFormList) && compiledFormList.isEmpty())

						// Parsing ended with the last argument, so this init is always the final
						// command processed in this call.
						result &= init(context, sSessionId, rootPathInstancesUUID, compiledFormList, compoMatrix, staticMapping, erWithMatrix, staticMappingOnInstance);
					} // --- fin if INIT

					else if ("run".equalsIgnoreCase( sCommand))
					{
		                     // run takes a fixed block of 16 operands: the session id followed by
		                     // 15 positional values. A shorter block throws when one of these
		                     // indexes runs past the end.
		                     String  sSessionId 				                        = args[iNbArgs];
			                 String  iBusinessObjectFromPID					            = args[iNbArgs+1];
			                 String  iBusinessObjectFromIsIRPC				            = args[iNbArgs+2];		                 
			                 String  iRelationshipPID					                = args[iNbArgs+3];
			                 String  iBusinessObjectToPID					            = args[iNbArgs+4];		
			                 String  iInstanceHasConfigEffectivity				        = args[iNbArgs+5];
			                 String  iInstanceHasUnifiedEffectivity				        = args[iNbArgs+6];
			                 String  iInterfaceEffectivity				                = args[iNbArgs+7];
                             String  iInstanceHasStaticMapping					        = args[iNbArgs+8];
                             String  iInstanceStaticMappingCompiledForm                 = args[iNbArgs+9];                                 
                             String  iIRPCRefFromHasConfigContext                       = args[iNbArgs+10];                                 
                             String  iIRPCRefToHasConfigContext                         = args[iNbArgs+11];                                 
                             String  iRefFromHasConfigContext                           = args[iNbArgs+12];                                 
                             String  iRefToHasConfigContext                             = args[iNbArgs+13];                                 
                             String  iERRefFromHasConfigContext                         = args[iNbArgs+14];                                 
                             String  iERRefToHasConfigContext                           = args[iNbArgs+15];  

			                 // The four derived flags stay "FALSE" unless the combination below
			                 // sets them, and only they are passed to run, not the six raw context
			                 // flags.
			                 String  iIRPCRefFromHasConfigContextType                   = "FALSE";
                             String  iIRPCRefToHasConfigContextType                     = "FALSE";
                             String  iERRefFromHasConfigContextType                     = "FALSE";
                             String  iERRefToHasConfigContextType                       = "FALSE";
                             
                             // Move the cursor past the whole 16-operand block to the next
                             // command.
                             iNbArgs = iNbArgs+16;
                             
                             // --- Combine the config context flags according to iBusinessObjectFromIsIRPC
                             if (null != iBusinessObjectFromIsIRPC && iBusinessObjectFromIsIRPC.equalsIgnoreCase( "TRUE"))
                             {
                            	  // When the from object is IRPC, each IRPC-side flag becomes TRUE
                            	  // if either the generic ref flag or the IRPC flag is TRUE; for
                            	  // example RefFrom=TRUE and IRPCRefFrom=FALSE gives
                            	  // IRPCRefFromType=TRUE while both ER types stay FALSE.
                            	  if ((null != iRefFromHasConfigContext && iRefFromHasConfigContext.equalsIgnoreCase( "TRUE")) || (null != iIRPCRefFromHasConfigContext && iIRPCRefFromHasConfigContext.equalsIgnoreCase( "TRUE")))
                            	  {
                            		  iIRPCRefFromHasConfigContextType = "TRUE";                                 
                            	  }
                            	  if ((null != iRefToHasConfigContext && iRefToHasConfigContext.equalsIgnoreCase( "TRUE")) || (null != iIRPCRefToHasConfigContext&& iIRPCRefToHasConfigContext.equalsIgnoreCase( "TRUE")))
                            	  {
                            		  iIRPCRefToHasConfigContextType = "TRUE";                                 
                            	  }
                             }
                             else if (null != iBusinessObjectFromIsIRPC && iBusinessObjectFromIsIRPC.equalsIgnoreCase( "FALSE"))
                             {
                            	  // The same rule for a non-IRPC from object fills only the
                            	  // ER-side types. If iBusinessObjectFromIsIRPC is neither "TRUE"
                            	  // nor "FALSE", all four derived flags stay "FALSE".
                            	  if ((null != iRefFromHasConfigContext && iRefFromHasConfigContext.equalsIgnoreCase( "TRUE"))  || (null != iERRefFromHasConfigContext && iERRefFromHasConfigContext.equalsIgnoreCase( "TRUE")))
                            	  {
                            		  iERRefFromHasConfigContextType = "TRUE";                                 
                            	  }
                            	  if ((null != iRefToHasConfigContext  && iRefToHasConfigContext.equalsIgnoreCase( "TRUE")) || (null != iERRefToHasConfigContext  && iERRefToHasConfigContext.equalsIgnoreCase( "TRUE")))
                            	  {
                            		  iERRefToHasConfigContextType = "TRUE";                                 
                            	  }
                             }

							// The four derived flags are passed in the order IRPC from, IRPC to,
							// ER from, ER to, matching run's parameter order.
							result &= run(context, sSessionId, iBusinessObjectFromPID, iBusinessObjectFromIsIRPC, iRelationshipPID,  iBusinessObjectToPID, iInstanceHasConfigEffectivity,iInstanceHasUnifiedEffectivity,iInterfaceEffectivity, iInstanceHasStaticMapping, iInstanceStaticMappingCompiledForm, iIRPCRefFromHasConfigContextType, iIRPCRefToHasConfigContextType, iERRefFromHasConfigContextType, iERRefToHasConfigContextType);				

                            // Traces the accumulated result, which is false if this or any earlier
                            // command failed.
                            ConfigTrace.Trace("CfgDynFiltering", "result : " + result);
					} // --- fin if RUN

					else if ("release".equalsIgnoreCase( sCommand))
					{
	                     // release and print each take exactly one operand, the session id.
	                     String  sSessionId = args[iNbArgs];
	                     iNbArgs++;

	                    result &= release(context, sSessionId);
					} // --- fin if release
					
					else if ("releaseAll".equalsIgnoreCase( sCommand))
					{
	                    // releaseAll and printAll consume no operands; the cursor already points
	                    // at the next command.
	                    result &= releaseAll(context);
					} // --- fin if releaseAll

					else if ("print".equalsIgnoreCase( sCommand))
					{
	                     String  sSessionId = args[iNbArgs];
	                     iNbArgs++;

	                    result &= print(context, sSessionId);
					} // --- fin if print
					
					else if ("printAll".equalsIgnoreCase( sCommand))
					{
	                    result &= printAll(context);
					} // --- fin if printAll

					else if ("log".equalsIgnoreCase( sCommand))
				    {
                        // --- The log argument is read but not used
                        String sTrace = args[iNbArgs];
                        // Advance past the single log operand so it is not parsed as a command.
                        iNbArgs++;
				    }
					else if ("CfgDynFiltering".equalsIgnoreCase( sCommand))
					{
					    // A token equal to the class name is skipped and consumes no operand, so
					    // args may start with the program name.
					    ConfigTrace.Trace("CfgDynFiltering", "case where the first argument is equal to CfgDynFiltering, ignore and go to the next one");
						
					} // --- else if ("CfgDynFiltering".equalsIgnoreCase( sCommand))
					else // --- unknown command
					{
			            // Sessions created or released by earlier commands in this call stay as
			            // they are when the exception ends processing.
			            ConfigTrace.TraceOut("CfgDynFiltering");
						throw new MatrixException("Unknown command : " + sCommand);
					} // --- fin else
				} // --- fin while
				
			} // --- fin else
		} // --- fin try
		catch (ArrayIndexOutOfBoundsException e)
	    {
	        // sCommand holds the last command word read, which is the one whose operands ran out;
	        // the exception is rethrown unchanged after tracing.
	        ConfigTrace.Trace("CfgDynFiltering", "Wrong number of arguments for command : " + sCommand + " - " + e.toString().trim());
            ConfigTrace.TraceOut("CfgDynFiltering");
	    	throw e;
	    } // --- fin catch

	    ConfigTrace.TraceOut("CfgDynFiltering");
		return result ? "TRUE" : "FALSE";
	} // --- fin mxMain

	
	   /**
	    * Get all the sessions, keyed by session id
	    * 
	    */
	   public static Map<String,CfgDynConfigSession> getAllSessions( )
	   {
	       // Returns the static map object itself, so changes made by the caller act directly on
	       // the session registry.
	       return _mapSessions;
	   } // --- fin getAllSessions

	   private CfgDynConfigSession getSession(Context context, String iSessionId) throws Exception
	   {
	       // Strict lookup: a missing session raises MatrixException instead of returning null.
	       return getSession(context, iSessionId, true);
	   }
	   
	   /**
	    * With iForce false, a missing session returns null and the caller must check for it.
	    */
	   private CfgDynConfigSession getSession(Context context, String iSessionId, boolean iForce) throws Exception
	   {
	       CfgDynConfigSession config = _mapSessions.get(iSessionId);
	       if (null == config)
	       {
               if (iForce)
                   throw new MatrixException("Config Session not found sessionId=" + iSessionId);
	       } //--- fin if (null == config)
	       
	       return config;
	   }

	   /**
	    * Returns the existing session when the id is already registered, so the four option
	    * strings only take effect for a new id; a repeated init keeps the first session's
	    * settings.
	    */
	   private CfgDynConfigSession createSession(Context context, String iSessionId, String compoMatrix, String staticMapping, String erWithMatrix, String staticMappingOnInstance) throws Exception
	   {
	       CfgDynConfigSession config = _mapSessions.get(iSessionId);
	       if (null == config)
	       {
	           config = new CfgDynConfigSession(context, iSessionId, compoMatrix, staticMapping, erWithMatrix, staticMappingOnInstance); 
	           _mapSessions.put(iSessionId,  config);
	       } //--- fin if (null == config)
	       
	       return config;
	   }
	   
	   /**
	    * Create Config Filter session
	    */
	   private boolean init(Context context, 
	                        String  iSessionId,
	                        List<String> rootPathInstancesUUID,
	                        List<String> compiledFormList,
	                        String compoMatrix,
	                        String staticMapping,
	                        String erWithMatrix,
	                        String staticMappingOnInstance) throws Exception
	   {
	      ConfigTrace.TraceIn("CfgDynFiltering", "init");
	      
	      ConfigTrace.Trace("CfgDynFiltering", "sessionId             : " + iSessionId);
	      ConfigTrace.Trace("CfgDynFiltering", "rootPathInstancesUUID : " + rootPathInstancesUUID);
	      ConfigTrace.Trace("CfgDynFiltering", "compiledFormList      : " + compiledFormList);
	      
	      // The session's own init receives the root path and compiled form lists, either of which
	      // may be null when its option was absent; its boolean becomes the init command's result.
	      boolean result = createSession(context, iSessionId, compoMatrix, staticMapping, erWithMatrix, staticMappingOnInstance).init(context, rootPathInstancesUUID, compiledFormList);

	      ConfigTrace.TraceOut("CfgDynFiltering");
          return result;
	   }
	   
	   private boolean release(Context context, String iSessionId) throws Exception
	   {
	      ConfigTrace.TraceIn("CfgDynFiltering", "release");

 	      ConfigTrace.Trace("CfgDynFiltering", "sessionId : " + iSessionId);
	      // Non-strict lookup, so releasing an unknown or already released id does nothing and
	      // still reports true.
	      CfgDynConfigSession config = this.getSession(context, iSessionId, false);  // returns null if session not found
	      if (null != config)
	      {
	          // The session's filters are released before the map entry is removed, so a throwing
	          // release leaves the session registered.
	          config.releaseAllCfgFilters(context);
	          _mapSessions.remove(iSessionId);
	      }
	      
	      ConfigTrace.TraceOut("CfgDynFiltering");
	      return true;
	   } // --- fin release
	   
	   private boolean releaseAll(Context context) throws Exception
	   {
	      ConfigTrace.TraceIn("CfgDynFiltering", "releaseAll");

	      // Releases the filters of every registered session first, then empties the map in one
	      // step; an exception during any release leaves the map uncleared.
	      Collection<CfgDynConfigSession> sessions = _mapSessions.values();
	      for(CfgDynConfigSession config : sessions) {
	          config.releaseAllCfgFilters(context);
	      }
	      _mapSessions.clear();
	      
	      ConfigTrace.TraceOut("CfgDynFiltering");
	      return true;
	   } // --- fin releaseAll
	   	   
	   /**
	    * Forwards to the session's buffer with a trailing null argument. The flag parameters are
	    * ordered IRPC from, ER from, IRPC to, ER to, unlike run's order, and the call in run
	    * follows this order. It returns true unless an exception is thrown.
	    */
	   private boolean buffer(Context context,
	                     String  sSessionId,
	                     String  iBusinessObjectFromPID,
	                     String  iRelationshipPID,
	                     String  iBusinessObjectToPID,
	                     String  iInstanceHasStaticMapping,
	                     String  iInstanceStaticMappingCompiledForm,
	                     String  iIRPCRefFromHasConfigContextType,
	                     String  iERRefFromHasConfigContext,
	                     String  iIRPCRefToHasConfigContextType,
	                     String  iERRefToHasConfigContext	                     
	                     ) throws Exception
	   {
	      ConfigTrace.TraceIn("CfgDynFiltering", "buffer");
	      getSession(context, sSessionId).buffer(context, iBusinessObjectFromPID, iRelationshipPID, iBusinessObjectToPID, iInstanceHasStaticMapping, iInstanceStaticMappingCompiledForm, iIRPCRefFromHasConfigContextType,iERRefFromHasConfigContext,iIRPCRefToHasConfigContextType,iERRefToHasConfigContext,null);
	      ConfigTrace.TraceOut("CfgDynFiltering");
	      return true;
	   } // --- fin buffer
	   
	   /**
	    * Passes only the IRPC-side context flags; the ER-side flags are not used on the unified
	    * effectivity path.
	    */
	   private boolean applyFilterUnifiedEffectivity(Context context,
	                                String  sSessionId,
	                                String  iBusinessObjectFromPID,
	                                String  iRelationshipPID,
	                                String  iBusinessObjectToPID,
	                                String  iInstanceHasStaticMapping,
	                                String  iInstanceStaticMappingCompiledForm,
	                                String  iIRPCRefFromHasConfigContext,
	                                String iIRPCRefToHasConfigContext) throws Exception
	   {
	      ConfigTrace.TraceIn("CfgDynFiltering", "applyFilterUnifiedEffectivity");
	      boolean result = getSession(context, sSessionId).applyFilterUnifiedEffectivity(context, iBusinessObjectFromPID, iRelationshipPID, iBusinessObjectToPID, iInstanceHasStaticMapping, iInstanceStaticMappingCompiledForm, iIRPCRefFromHasConfigContext, iIRPCRefToHasConfigContext);
	      ConfigTrace.TraceOut("CfgDynFiltering");
	      return result;
	   } // --- fin applyFilterUnifiedEffectivity
	   
	   /**
	    * Same arguments as the unified path, but forwarded to the session's regular applyFilter.
	    */
	   private boolean applyFilter(Context context,
	                                String  sSessionId,
	                                String  iBusinessObjectFromPID,
	                                String  iRelationshipPID,
	                                String  iBusinessObjectToPID,
	                                String  iInstanceHasStaticMapping,
	                                String  iInstanceStaticMappingCompiledForm,
	                                String  iIRPCRefFromHasConfigContext,
	                                String iIRPCRefToHasConfigContext) throws Exception
	   {
	      ConfigTrace.TraceIn("CfgDynFiltering", "applyFilter");
	      boolean result = getSession(context, sSessionId).applyFilter(context, iBusinessObjectFromPID, iRelationshipPID, iBusinessObjectToPID, iInstanceHasStaticMapping, iInstanceStaticMappingCompiledForm, iIRPCRefFromHasConfigContext, iIRPCRefToHasConfigContext);
		  ConfigTrace.TraceOut("CfgDynFiltering");
		  return result;
	   } // --- fin applyFilter
	   
       /**
        * Takes no static mapping presence flag and uses only the ER-side context flags.
        */
       private boolean applyFilterER(Context context,
                                    String  sSessionId,
                                    String  iBusinessObjectFromPID,
                                    String  iRelationshipPID,
                                    String  iBusinessObjectToPID,
                                    String  iInstanceStaticMappingCompiledForm,
                                    String  iERRefFromHasConfigContext,
                                    String iERRefToHasConfigContext) throws Exception
       {
          ConfigTrace.TraceIn("CfgDynFiltering", "applyFilterER");
          boolean result = getSession(context, sSessionId).applyFilterER(context, iBusinessObjectFromPID, iRelationshipPID, iBusinessObjectToPID, iInstanceStaticMappingCompiledForm, iERRefFromHasConfigContext, iERRefToHasConfigContext);
          ConfigTrace.TraceOut("CfgDynFiltering");
          return result;
       } // --- fin applyFilterER
       
       /**
        * Chooses exactly one filtering path, checked in this order: config revision with regular
        * filter and no composition matrix, config revision alone, unified effectivity,
        * configuration effectivity, interface effectivity, and finally the fallback for an
        * instance with none of these.
        */
       private boolean run(Context context, 
                            String sSessionId, 
                            String  iBusinessObjectFromPID,
                            String  iBusinessObjectFromIsIRPC,
                            String  iRelationshipPID,
                            String  iBusinessObjectToPID,
                            String  iInstanceHasConfigEffectivity,
                            String  iInstanceHasUnifiedEffectivity,
                            String  iInterfaceEffectivity,
                            String  iInstanceHasStaticMapping,
                            String  iInstanceStaticMappingCompiledForm,
                            String  iIRPCRefFromHasConfigContext,
                            String  iIRPCRefToHasConfigContext,
                            String  iERRefFromHasConfigContext,
                            String  iERRefToHasConfigContext
                            ) throws Exception
       {
          ConfigTrace.TraceIn("CfgDynFiltering", "run");

          ConfigTrace.Trace("CfgDynFiltering", "sessionId                          : " + sSessionId);
          ConfigTrace.Trace("CfgDynFiltering", "iBusinessObjectFromPID             : " + iBusinessObjectFromPID);
          ConfigTrace.Trace("CfgDynFiltering", "iBusinessObjectFromIsIRPC          : " + iBusinessObjectFromIsIRPC);
          ConfigTrace.Trace("CfgDynFiltering", "iRelationshipPID                   : " + iRelationshipPID);
          ConfigTrace.Trace("CfgDynFiltering", "iBusinessObjectToPID               : " + iBusinessObjectToPID);
          ConfigTrace.Trace("CfgDynFiltering", "iInstanceHasConfigEffectivity      : " + iInstanceHasConfigEffectivity);
          ConfigTrace.Trace("CfgDynFiltering", "iInstanceHasUnifiedEffectivity     : " + iInstanceHasUnifiedEffectivity);
          ConfigTrace.Trace("CfgDynFiltering", "iInterfaceEffectivity              : " + iInterfaceEffectivity);
          ConfigTrace.Trace("CfgDynFiltering", "iInstanceHasStaticMapping          : " + iInstanceHasStaticMapping);
          ConfigTrace.Trace("CfgDynFiltering", "iInstanceStaticMappingCompiledForm : " + iInstanceStaticMappingCompiledForm);
          ConfigTrace.Trace("CfgDynFiltering", "iIRPCRefFromHasConfigContext       : " + iIRPCRefFromHasConfigContext);
          ConfigTrace.Trace("CfgDynFiltering", "iIRPCRefToHasConfigContext         : " + iIRPCRefToHasConfigContext);
          ConfigTrace.Trace("CfgDynFiltering", "iERRefFromHasConfigContext         : " + iERRefFromHasConfigContext);
          ConfigTrace.Trace("CfgDynFiltering", "iERRefToHasConfigContext           : " + iERRefToHasConfigContext);
          

          // Strict lookup, so run on an id that no init created throws MatrixException.
          CfgDynConfigSession session = getSession(context, sSessionId);
          session.isFlagExpandERWithMatrixActivated();
          session.display();


          
          boolean result = false;
          // Both a regular filter and a configuration revision filter are active, and the session
          // reports no composition matrix.
          if (session.isThereRegularFilter() && session.isThereConfigRevisionFilter() && !session.isThereSomeCompositionMatrix()) 
          {
              ConfigTrace.Trace("CfgDynFiltering", "case with CfgRev filter with regular configuration filter and no composition matrix in the database");
              // Only the from-side flags decide useCfgRev, for example IRPC from "FALSE" and ER
              // from "TRUE" gives "true"; the to-side flags are ignored here.
              String useCfgRev = "false";
              if ("true".equalsIgnoreCase(iIRPCRefFromHasConfigContext) || 
                      "true".equalsIgnoreCase(iERRefFromHasConfigContext)) {
                      useCfgRev = "true";
              }
              result = session.applyCfgRevAndRegularFiltersWithNoCompMatrix(context, iBusinessObjectFromPID, iRelationshipPID,
                      iBusinessObjectToPID, useCfgRev);
          }
          else if (!session.isThereRegularFilter() && session.isThereConfigRevisionFilter()) {
              // Applies whenever a configuration revision filter exists without a regular filter,
              // whether or not a composition matrix exists.
              ConfigTrace.Trace("CfgDynFiltering", "case with CfgRev filter without regular configuration filter");
              String useCfgRev = "false";
              if ("true".equalsIgnoreCase(iIRPCRefFromHasConfigContext) || 
                      "true".equalsIgnoreCase(iERRefFromHasConfigContext)) {
                      useCfgRev = "true";
              }
              result = session.applyCfgRevFilter(context, iBusinessObjectFromPID, iRelationshipPID, 
                      iBusinessObjectToPID, useCfgRev);
          }
          else if (iInstanceHasUnifiedEffectivity.equalsIgnoreCase( "true"))
          {
              // The effectivity flags are tested in order unified, configuration, interface, so an
              // instance with both unified and configuration set to "true" takes only the unified
              // path.
              result = applyFilterUnifiedEffectivity(context, sSessionId, iBusinessObjectFromPID, iRelationshipPID,  iBusinessObjectToPID, iInstanceHasStaticMapping, iInstanceStaticMappingCompiledForm, iIRPCRefFromHasConfigContext, iIRPCRefToHasConfigContext);                
          } // --- else if (iInstanceHasUnifiedEffectivity.equalsIgnoreCase( "true"))
          else if (iInstanceHasConfigEffectivity.equalsIgnoreCase( "true"))
          {                                       
              result = applyFilter(context, sSessionId, iBusinessObjectFromPID, iRelationshipPID,  iBusinessObjectToPID, iInstanceHasStaticMapping, iInstanceStaticMappingCompiledForm, iIRPCRefFromHasConfigContext, iIRPCRefToHasConfigContext);                
          } // --- else if (iInstanceHasConfigEffectivity.equalsIgnoreCase( "true"))
          else if (iInterfaceEffectivity.equalsIgnoreCase( "true"))
          {                                       
              // apply the ER compiled form
              result = applyFilterER(context, sSessionId, iBusinessObjectFromPID, iRelationshipPID,  iBusinessObjectToPID, iInstanceStaticMappingCompiledForm, iERRefFromHasConfigContext, iERRefToHasConfigContext);
          } // --- else if (iInterfaceEffectivity.equalsIgnoreCase( "true"))
          // instance without unified, configuration or interface effectivity
          else
          {                   
              // The root is initialized first because the compiled form looked up next is read
              // from the session for the from object.
              session.initRootIfNeeded(context, iBusinessObjectFromPID, iIRPCRefFromHasConfigContext, iERRefFromHasConfigContext);
              boolean hasLocalFilter = false;
              // A non-empty compiled form for the from object signals a local filter on it; null
              // or empty skips the check.
              String withLocalFilter = session.getCompiledForm(iBusinessObjectFromPID);
              if ( withLocalFilter != null && !withLocalFilter.isEmpty())
              {
                  ConfigTrace.Trace("CfgDynFiltering", "The instance does not have an effectivity, check if there is a Configuration Revision in the filter");
                  // The earlier branches ruled out a config revision filter without a regular
                  // filter, and one with a regular filter but no composition matrix, so a true
                  // value here means all three are present.
                  hasLocalFilter = session.isThereConfigRevisionFilter();
              }
              if (hasLocalFilter)
              {
                  // IRPC flags take priority over ER flags; if neither side has "true", result
                  // stays false.
                  if ("true".equalsIgnoreCase(iIRPCRefFromHasConfigContext) || "true".equalsIgnoreCase(iIRPCRefToHasConfigContext))
                  {
                      result = applyFilter(context, sSessionId, iBusinessObjectFromPID, iRelationshipPID,  iBusinessObjectToPID, iInstanceHasStaticMapping, iInstanceStaticMappingCompiledForm, iIRPCRefFromHasConfigContext, iIRPCRefToHasConfigContext); 
                  }
                  else if ("true".equalsIgnoreCase(iERRefFromHasConfigContext) || "true".equalsIgnoreCase(iERRefToHasConfigContext) )
                  {
                        result = applyFilterER(context, sSessionId, iBusinessObjectFromPID, iRelationshipPID,  iBusinessObjectToPID, iInstanceStaticMappingCompiledForm, iERRefFromHasConfigContext, iERRefToHasConfigContext);
                      
                  }
              }
              else 
              {
                  // Without a local filter the relationship is passed to the session's buffer, and
                  // buffer returns true whenever it does not throw.
                  result= buffer(context,sSessionId,iBusinessObjectFromPID,iRelationshipPID,iBusinessObjectToPID,iInstanceHasStaticMapping,iInstanceStaticMappingCompiledForm,iIRPCRefFromHasConfigContext,iERRefFromHasConfigContext,iIRPCRefToHasConfigContext,iERRefToHasConfigContext);
              }
          }
          ConfigTrace.Trace("CfgDynFiltering", "result : " + result);                
          ConfigTrace.TraceOut("CfgDynFiltering");
          return result;
       } // --- fin run

       
	   private boolean print(Context context, String iSessionId) throws Exception
	   {
	      // Strict lookup, so printing an unknown session id throws, unlike release.
	      getSession(context, iSessionId).print(context);
	      return true;
	   } // --- fin print
	   
       private boolean printAll(Context context) throws Exception
       {
          // Prints each registered session; an empty map prints nothing and still returns true.
          Collection<CfgDynConfigSession> sessions = _mapSessions.values();
          for(CfgDynConfigSession config : sessions) {
              config.print(context);
          }
          return true;
       } // --- fin printAll
}
