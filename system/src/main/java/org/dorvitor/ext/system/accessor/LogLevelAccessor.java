/*
 * Exposes the LogManager's level state as a resource. A source returns the current state, and a
 * sink applies new levels and then writes the manager's state to the logLevels.xml boot resource.
 * postCommission reads that resource back into the manager. Because mLogManager is assigned only
 * in postCommission, source, sink and getState all depend on commissioning having run first.
 */
package org.dorvitor.ext.system.accessor;

import org.dorvitor.layer0.boot.BootPersistence;
import org.dorvitor.layer0.logging.LogManager;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.ByteArrayRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IReadableBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.layer0.util.XMLUtils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.request.impl.RequestResponseFieldsImpl;
import org.dorvitor.util.Utils;
import org.w3c.dom.Document;

/**
 * This accessor updates the LogManager with a new configuration.
 * <p>The Log levels are persisted within a logLevels.xml boot resource,
 * which is loaded on commissioning and rewritten on each sink.
 */

public class LogLevelAccessor extends StandardAccessorImpl
   {
   /**
    * Assigned in postCommission and null until then.
    */
   private LogManager mLogManager;
   public static final String LOG_LEVELS_PERSISTENCE_FILE = "logLevels.xml";
   
   @Override
   public void postCommission(INKFRequestContext aContext) throws Exception
      {
      mLogManager = LogManager.getInstance();
      
      try
         {
         // A missing or unparsable resource is only printed to standard output, and no levels from
         // it are applied.
         IReadableBinaryStreamRepresentation persistedState = BootPersistence.sourceBootResource(LOG_LEVELS_PERSISTENCE_FILE, getKernel());
         IHDSNode parsed = HDSFactory.parseXML(persistedState.getInputStream());
         mLogManager.setLevels(parsed);
         }
      catch (Exception e)
         {
         System.out.println(Utils.throwableToString(e));
         }
      }

   @Override
   public void preDecommission(INKFRequestContext aContext) throws Exception
      {
      
      }

   @Override
   public void onSource(INKFRequestContext aContext) throws Exception
      {
      INKFResponse resp = aContext.createResponseFrom(mLogManager.getState());
      resp.setExpiry(0);
      }
   
   @Override
   public void onSink(INKFRequestContext aContext) throws Exception
      {
      // Levels are applied before saving. A failed save therefore still leaves the new levels
      // active in memory and only logs MSG_FAILED_TO_SAVE_LOG_LEVELS.
      IHDSNode state = (IHDSNode) aContext.sourcePrimary(IHDSNode.class);
      mLogManager.setLevels(state);
      try
         {
         
         // Update the logLevels.xml config file.
         saveState();
         }
      catch (Exception e)
         {
         aContext.logFormatted(1, "MSG_FAILED_TO_SAVE_LOG_LEVELS", new Object[] {Utils.throwableToString(e)});
         }
      }
   
   @Override
   public IRequestResponseFields getState()
      {
      // Adds the current levels under "levels" to the inherited state fields.
      RequestResponseFieldsImpl state = new RequestResponseFieldsImpl(super.getState());
      state.put("levels",mLogManager.getState());
      return state;
      }
   
   /**
    * Update the logLevels.xml config file.
    * @throws Exception
    */
   private void saveState() throws Exception
      {
      // The state is read back from the LogManager after setLevels, so the file holds the
      // manager's resulting state, serialized as XML and encoded as UTF-8 bytes.
      IHDSNode state = mLogManager.getState();
      Document d = HDSFactory.toDOM(state);
      String s = XMLUtils.toXML(d, true, false);
      ByteArrayRepresentation rep = new ByteArrayRepresentation(s.getBytes("UTF-8")); 
      BootPersistence.sinkBootResource(LOG_LEVELS_PERSISTENCE_FILE, rep, getKernel());
      }
   }
