package com.brinorix.mi.util;

import com.brinorix.ip.data.ActiveSessionBean;
import com.brinorix.ip.manager.ActiveSessionManager;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.Crypto;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;

import org.apache.log4j.Category;
import org.jfree.util.Log;

public class WebServicesSessionManager extends TimerTask
{

    private static final String revisionId = "$Id$";

    private static final org.apache.log4j.Category LOG = org.apache.log4j.Category
            .getInstance(WebServicesSessionManager.class);

    private static WebServicesSessionManager instance = null;

    private static final String encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";

    private Map<String, Session2> sessions = null;

    private long sessionTimeout = 0;

    private static final long DEFAULT_SESSION_TIMEOUT = 20 * 60;

    private long interval = 120;

    private long lastGcTime = 0;

    private boolean serialiseSessions = false;

    private boolean unSecureWebservice = false;

    private boolean simpleAuthentication = false;

    /** True if the webservice is being used with client orgs. */
    private boolean clientOrgs = false;

    /** True if manual garbage collection calls are enabled */
    private boolean manualGc = false;

    /** Minimum number of milliseconds between garbage collection calls. */
    private static final long GC_INTERVAL_MS = 1 * 60 * 1000;

    /**
     * Returns the instance of this (singleton) class. If the singleton has not
     * been initialised, an exception is thrown.
     *
     * @return The unique instance of this class.
     * @throws Exception If the singleton has not been initialised.
     */
    public static synchronized WebServicesSessionManager getInstance() throws Exception
    {
        if (instance == null) 
        {
            throw new Exception("WebServicesSessionManager not initialised");
        }
        return instance;
    }

    /**
     * Initialises this (singleton) class.
     *
     * @return The unique instance of this class.
     */
    public static synchronized WebServicesSessionManager initialise() throws Exception
    {
        if (instance == null) 
        {
            instance = new WebServicesSessionManager();
        }
        return instance;
    }

    /**
     * Constuctor. Private so can only be instantiated by this class.
     */
    private WebServicesSessionManager() throws Exception
    {
        super();

        sessions = new HashMap<String, Session2>();
        OrgCache orgCache = OrgCache.getInstance();

        // Get the session timeout
        try
        {
            sessionTimeout = Long.parseLong(orgCache.getOrgParm(Const.UNO,
                    "WEBSERVICESESSIONTIMEOUT"));
        }
        catch (Exception ex)
        {
            sessionTimeout = DEFAULT_SESSION_TIMEOUT;
        }

        // Make sure the timer interval isn't greater than the session timeout.
        if (sessionTimeout < interval) 
        {
            interval = sessionTimeout;
        }

        // Find out if the web service is being used with client orgs.
        clientOrgs = "YES".equals(orgCache.getOrgParm(Const.UNO,
                "CLIENTORGS"));

        unSecureWebservice = "YES".equals(orgCache.getOrgParm(Const.UNO,
                "UNSECUREWEBSERVICE"));

        // Get the parameter which specifies whether manual GC is enabled.
        manualGc = "YES".equals(orgCache.getOrgParm(Const.UNO,
		"WEBSERVICESESSIONGC"));
        simpleAuthentication = "TRUE".equals(orgCache.getOrgParm(Const.UNO,
                "SIMPLE_AUTHENTICATION"));
        serialiseSessions = ClusterManagement.serialiseWebServiceSessions();
    }
    
    /**
     * Return true if manual garbage collection is enabled.
     */
    public boolean isManualGC()
    {
	return manualGc;
    }

    /**
     * Call the garbage collector to free up unused memory, if manual garbage
     * collection is enabled.
     */
    public synchronized void triggerGarbageCollection()
    {
	if (!manualGc)
	    return;

	LOG.debug("Calling manual garbage collection");
	Runtime.getRuntime().gc();
	lastGcTime = System.currentTimeMillis();
    }

    public long getInterval()
    {
        return interval;
    }

    public long getSessionTimeout()
    {
        return sessionTimeout;
    }

    public static String getRandomSessionId()
    {
        SecureRandom rand = new SecureRandom();
        int randInt = 0;
        StringBuffer sessionId = new StringBuffer(32);

        for (int i = 0; i < 32; i++) 
        {
            randInt = rand.nextInt(16);
            sessionId.append(Integer.toHexString(randInt));
        }

        return sessionId.toString();
    }

    public boolean serialiseSession(String sessionId) throws Exception
    {
        if (!ClusterManagement.serialiseWebServiceSessions())
        {
           return false;
        }

        Session2 session = sessions.get(sessionId);
        if (session == null) return false;
        return persistSession(null, session); 
    }

    public Boolean newSessionWithSessionIdAndTimeout(String sessionId, long timeout) throws Exception
    {
        synchronized (this)
        {
            if (!sessions.containsKey(sessionId))
            {
                // If the session doesn't already exist, create a new one linked to a JWT.
                Session2 session = new Session2(sessionId, true, timeout);
                sessions.put(sessionId, session);
                LOG.debug("JWT linked session "+sessionId+" has been created...");

                return true;
            }
           
        }
        return false;
    }

    /**
     * Create a new session and return the session Id.
     */
    public String newSession(boolean inUse) throws Exception
    {
        synchronized (this)
        {
            // Create the session
            for (int attempts = 0; attempts < 100; attempts++) 
            {
                String sessionId = getRandomSessionId();
                if (!sessions.containsKey(sessionId))
                {
                    // If the session doesn't already exist, create a new one...
                    // Mark new sessions as in-use to protect against race conditions
                    // where the run method sees that a session exists but doesn't get to
                    // use it before the calling code has chance to do so.
                    Session2 session = new Session2(sessionId);
                    session.inUse = inUse;
                    sessions.put(sessionId, session);
                    LOG.debug("Session "+sessionId+" has been created...");

                    return sessionId;
                }
            }
        }

        // If we get here we've failed.
        throw new Exception("Exhausted attempts at creating new session id!");
    }

    /**
     * Checks to see if a session id is valid, and touches the session if it is.
     */
    public boolean sessionValid(String sessionId, boolean inUse)
    {
        Session2 session;
        synchronized (this)
        {
            // fist, check if the session is already in the session cache.
            if (!ClusterManagement.serialiseWebServiceSessions())
            {
               session = sessions.get(sessionId);
               if (session == null) return false;
            } else {
               // If we are serialising, look for the session Id in the list of 
       	       // grid sessions. This restores the session as well so its available
       	       // for the current server too.
               session = restoreSession(sessionId); 
               if (session == null) return false;
               sessions.put(sessionId, session);
            }
        }

        // get hold of the session object and touch it.
	synchronized(session)
	{
	    session.touch();
	    if (inUse)
		session.inUse = true;
	}
        return true;
    }

    /**
     * Marks a session as "in use" so the expiry check does not remove it.
     */
    public void markSessionInUse(String sessionId, boolean inUse)
    {
        Session2 session;
        synchronized (this)
        {
            // first, check if the session is already in the session cache.
            session = sessions.get(sessionId);
            if (session == null) return;
        }

        // then set the "in use" flag
        synchronized(session)
        {
            session.inUse = inUse;
        }
    }

    /**
     * Retrieves a session attribute using the sesion id provided.
     */
    public Object getSessionAttribute(String sessionId, String attributeName)
    {
        return getSessionAttribute(sessionId, attributeName, true);
    }


    /**
     * Retrieves a session attribute using the sesion id provided.
     */
    public Object getSessionAttribute(String sessionId, String attributeName, boolean touch)
    {
        // fist, check if the session is in the session cache.
        Session2 session;
        synchronized (this)
        {
            session = sessions.get(sessionId);
            if (session == null)
            {
                LOG.debug("Session "+sessionId+" has expired");
                return null;
            }
        }

        Object result;
        synchronized (session)
        {
            if (touch) session.touch();
            result = session.attributes.get(attributeName);
        }
        return result;
    }

    /**
     * Sets a session attribute against a session id.
     */
    synchronized public Object setSessionAttribute(String sessionId, String attributeName, Object attribute)
    {
        Session2 session;
        Object previous;

        // fist, check if the session is in the session cache.
	synchronized(this)
	{
	    session = sessions.get(sessionId);
	    if (session == null)
	    {
		LOG.debug("Session "+sessionId+" has expired");
		return null;
	    }
	}

	// get hold of the session object and set the attribute.
	synchronized(session)
	{
	    session.touch();
	    previous = session.attributes.put(attributeName, attribute);
	}
	return previous;
    }

    /**
     * Manually expires a session
     */
    public void expireSession(String sessionId)
    {
	LOG.debug("Session "+sessionId+" expired manually");
        synchronized (this)
        {
            // Remove the session data on demand for this session.
            sessions.remove(sessionId);
        }
    }

    /**
     * The run method that gets called by the scheduler to clear out expired sessions.
     */
    @Override
    public void run()
    {
        LOG.debug("Checking WebServices session cache...");
        synchronized (this)
        {
            Session2 session = null;
            long l = sessionTimeout * 1000;

            // Get the time now.
            long now = System.currentTimeMillis();

            // Get an array of keys (session ids)
            String[] ids = new String[sessions.size()];
            sessions.keySet().toArray(ids);

            for (String id: ids) 
            {
                session = sessions.get(id);

                synchronized (session)
                {
                    if (!session.inUse)
                    {
			if (session.linked)
			{
			    if (session.accessTime + session.timeout < now)
			    {
                                LOG.debug("Session "+id+" has expired... killing data.");
                                sessions.remove(id);
			    }
			}
			else
			{
			    if (session.accessTime + l < now)
			    {
				LOG.debug("Session "+id+" has expired... killing data.");
				sessions.remove(id);
			    }
			}
                    }
                }
            }

            // If manual GC is enabled, call the collector now. Only do this if the
            // minimum specified interval has expired since the last manual GC
            // to prevent the garbage collector being called too often.
            if (manualGc)
            {
                if (lastGcTime + GC_INTERVAL_MS < now)
                {
                    LOG.debug("Calling manual garbage collection");
                    Runtime.getRuntime().gc();
                    lastGcTime = now;
                }
            }
        }
        LOG.debug("WebServices session cache check completed");
    }

    public boolean isUnSecureWebservice() 
    {
        return unSecureWebservice;
    }
  
    public synchronized boolean isClientOrgs()
    {
        return clientOrgs;
    }

    public synchronized void setClientOrgs(boolean clientOrgs)
    {
        this.clientOrgs = clientOrgs;
    }


    /**
     * Returns the number of currently active sessions.
     * @return The number of active sessions.
     */
    public synchronized int getNumSessions()
    {
        return sessions.size();
    }


    /**
     * Returns a collection of the session identifiers for all currently active sessions.
     * @return The collection of session identifiers.
     */
    public synchronized Collection<String> getSessionIds()
    {
        return new ArrayList<String>(sessions.keySet());
    }


    /**
     * Returns the creation time of the specified session.
     * @param sessionId The required session identifier.
     * @return The session creation time.
     */
    public long getSessionCreationTime(String sessionId)
    {
        Session2 session;
        synchronized (this)
        {
            session = sessions.get(sessionId);
            if (session == null)
            {
                return -1L;
            }
        }

        long result;
        synchronized (session)
        {
            result = session.creationTime;
        }

        return result;
    }


    /**
     * Returns the last access time of the specified session.
     * @param sessionId The required session identifier.
     * @return The session last access time.
     */
    public long getSessionAccessTime(String sessionId)
    {
        Session2 session;
        synchronized (this)
        {
            session = sessions.get(sessionId);
            if (session == null)
            {
                return -1L;
            }
        }

        long result;
        synchronized (session)
        {
            result = session.accessTime;
        }

        return result;
    }

    public void extendSession()
    {
	// Stub method
    }

    /**
     * A holder object for session data. Used so synchronized on this object instead
     * of the session manager itself.
     */
    private class Session2
    {
	/** The session identifier. */
	private String sessionId = null;

	/** Holds session data. */
	private Map<String, Object> attributes = null;

	/** The session creation time */
	private long creationTime = 0;

	/** The last access time */
	private long accessTime = 0;

	/** Flag indicating if the session is in use by some code. */
	private boolean inUse = false;

	/**
	 * Marks if this session is linked to a JWT. Linked sessions expire after their
	 * own timeout rather than the general session timeout.
	 */
	private boolean linked = false;

	/** Used for linked sessions when there is a JWT timeout. */
	private long timeout;

	public Session2(String sessionId)
	{
	    this.sessionId = sessionId;
	    this.attributes = new HashMap<String, Object>();
	    this.creationTime = System.currentTimeMillis();
	    this.accessTime = this.creationTime;
	}

	public Session2(String sessionId, boolean linked, long timeout)
	{
	    this(sessionId);
	    this.linked = linked;
	    this.timeout = timeout;
	}

	public long getTimeout()
	{
	    return timeout;
	}

	public void touch()
	{
	    accessTime = System.currentTimeMillis();
	}
    }

    // Restores a serialised session from the database.
    private Session2 restoreSession(String sessionId)
    {
        return takeSerialisedSession(null, sessionId);
    }

    /**
     * Update the db with a new deletion time.
     * This will prevent the session record being deleted and keep the last known
     * data the session may require.
     */
    public boolean updateActiveSessionDeleteTime(DBAction dba, String sessionId, long timeout)
    {
       // only required if we are clustering 
       if (!ClusterManagement.serialiseWebServiceSessions())
          return false;

       boolean retval = false;
       boolean extDba = dba != null;
       ActiveSessionManager ac = new ActiveSessionManager();
       ActiveSessionBean ab = new ActiveSessionBean();

       if (!ClusterManagement.encryptSessionId())
       {
          ab.setSessionId(sessionId);
       } else {
          try
          {
             ab.setSessionId(Crypto.encryptToString(encryptionKey,sessionId)); 
          } catch (Exception e)
          {
             LOG.error("Unable to encrypt Session Id from serialised data");
             return retval;
          }
       }

       try {

           if (!extDba)dba = new DBAction();
           ab = ac.selectActiveSession(dba, ab);
         
           // Only update if the session is listed in the grid
           if (ab == null) return false;

           if (!verifyCheckSum(ab) || !isNotExpired(ab)) return false;

           ab.setDeletionTime(new Timestamp(System.currentTimeMillis() + timeout));

           if (ClusterManagement.checkSumRows())
           {
	       SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	       ab.setCheckSum(Crypto.oneWayHash64(
			       ab.getSessionData()+ab.getSessionId()+sdf.format(ab.getDeletionTime())));
           }

           ac.updateActiveSession(dba, ab);
           if (!extDba) dba.commit();
           retval = true;
       } catch (Exception e) { 
           LOG.error("Error: "+e); 
       } finally {
          try {
             if (!extDba && dba != null) dba.disconnect();
          } catch (Exception e) {
	    LOG.error(e);
         }
       }
       return retval;
    }

    private boolean verifyCheckSum(ActiveSessionBean ab) throws Exception
    {
       if (!ClusterManagement.checkSumRows()) return true;
       SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
       return ab.getCheckSum().equals(
		       Crypto.oneWayHash64(
			       ab.getSessionData()+ab.getSessionId()+sdf.format(ab.getDeletionTime())));
    } 

    private boolean isNotExpired(ActiveSessionBean ab)
    {
       return (ab.getDeletionTime().after(new Timestamp(System.currentTimeMillis())));
    }

    // Same as take session data, but does not remove the DB record.
    public void loadAndDeserialiseSession(DBAction dba, String sessionId, long timeout)
    {

       boolean extDba = dba != null;
       ActiveSessionManager ac = new ActiveSessionManager();
       ActiveSessionBean ab = new ActiveSessionBean();
       
       if (!ClusterManagement.serialiseWebServiceSessions())
       {
          return;
       }

       if (!ClusterManagement.encryptSessionId())
       {
          ab.setSessionId(sessionId);
       } else {
          try
          {
             ab.setSessionId(Crypto.encryptToString(encryptionKey,sessionId)); 
          } catch (Exception e)
          {
             LOG.error("Unable to encrypt Session Id from serialised data");
             return;
          }
       } 

       try {

           if (!extDba)dba = new DBAction();
           Session2 session;
           synchronized (this) { session = sessions.get(sessionId); }
           ab = ac.selectActiveSession(dba, ab);
           
           // If we never received the session data, but were given a session id,
           // return.
           if (ab == null && session == null) return;
           if (ab != null && !verifyCheckSum(ab)) return;
           if (session == null)
           {
              // session is new to this server
              if (!isNotExpired(ab)) return;
              session = deserialiseSession(sessionId, ab);
	      session.linked = true;
	      session.timeout = timeout;
              synchronized (this) { sessions.put(sessionId, session); }
           } else {
              // we already have the session, update the deletion time to ensure it is still alive.
              updateActiveSessionDeleteTime(dba, sessionId, session.timeout);
              session.touch();
           }

           if (!extDba) dba.commit();
        } catch (Exception e) { 
            LOG.error("Error: "+e);
            e.printStackTrace();
        } finally {
            try {
                  if (!extDba && dba != null) dba.disconnect();
            } catch (Exception e) {
	       LOG.error(e);
            }
    	}
    } 

    private Session2 deserialiseSession(String sessionId, ActiveSessionBean ab) 
       throws Exception, IOException, ClassNotFoundException
    {

        Session2 session = null;
        session = new Session2(sessionId);
        String sessionData = ab.getSessionData();

        if (sessionData != null)
        {
           String value = "";
           if (ClusterManagement.encryptSessionData()) 
           {
              value = Crypto.decryptFromString(encryptionKey, ab.getSessionData());
           } else {
              value = ab.getSessionData();
           }

           String attList[] = value.split(",");
           Object attData = null;
           ObjectOutputStream oos = null;
           ByteArrayOutputStream baos = null;
           ObjectInputStream ios = null;
           ByteArrayInputStream is = null;
           String b64encoded = null;
           int index = -1;
           String attributeName = null;
           byte[] b64EncodedByteArray = null;

           for(int i=0;i<attList.length;i++)
           {
              index = attList[i].indexOf("=");
              attributeName = attList[i].substring(0, index);
              b64EncodedByteArray = Base64.decode(attList[i].substring(index+1));
              is = new ByteArrayInputStream(b64EncodedByteArray);
              ios = new ObjectInputStream(is);
              attData = ios.readObject();
              ios.close();
              is.close();
	      session.attributes.put(attributeName, attData);
           }
           session.attributes.put("PRIMARYORG",ab.getOrganisationId());
        }

        return session;
    } 

    private Session2 takeSerialisedSession(DBAction dba, String sessionId)
    {

       boolean extDba = dba != null;
       ActiveSessionManager ac = new ActiveSessionManager();
       ActiveSessionBean ab = new ActiveSessionBean();
       Session2 session = null;

       if (!ClusterManagement.encryptSessionId())
       {
          ab.setSessionId(sessionId);
       } else {
          try
          {
             ab.setSessionId(Crypto.encryptToString(encryptionKey,sessionId)); 
          } catch (Exception e)
          {
             LOG.error("Unable to encrypt Session Id from serialised data");
   	     e.printStackTrace();
          }
       }

       try {
           if (!extDba) dba = new DBAction();
           if (sessions.containsKey(sessionId))
           {
              ac.deleteActiveSession(dba, ab);
              if (!extDba) dba.commit();
              return sessions.get(sessionId);
           }
           ab = ac.selectActiveSession(dba, ab);

           if (ab == null) {

              // session does not exist or has expired
              return null;

           } else if (!ab.getDeletionTime().after(new Timestamp(System.currentTimeMillis())))
           {
              // we shouldnt really get here, but just in case...
              ac.deleteActiveSession(dba, ab);
              if (!extDba) dba.commit();
              return null;
           } 

           if (ClusterManagement.checkSumRows())
           {
              SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
              if (!ab.getCheckSum().equals(
                      Crypto.oneWayHash64(
                               ab.getSessionData()+ab.getSessionId()+sdf.format(ab.getDeletionTime())
                      )))
              {
                 return null;
              }
           }

           session = new Session2(sessionId);
           String sessionData = ab.getSessionData();

 	   if (sessionData != null)
           {
              String value = "";
              if (ClusterManagement.encryptSessionData()) 
              {
                 value = Crypto.decryptFromString(encryptionKey, ab.getSessionData());
              } else {
                 value = ab.getSessionData();
              }
	      String attList[] = value.split(",");
              Object attData = null;
              ObjectOutputStream oos = null;
              ByteArrayOutputStream baos = null;
              ObjectInputStream ios = null;
              ByteArrayInputStream is = null;
              String b64encoded = null;
              int index = -1;
              String attributeName = null;
              byte[] b64EncodedByteArray = null;

	      for(int i=0;i<attList.length;i++)
	      {
                 index = attList[i].indexOf("=");
                 attributeName = attList[i].substring(0, index);
                 b64EncodedByteArray = Base64.decode(attList[i].substring(index+1));
                 is = new ByteArrayInputStream(b64EncodedByteArray);
                 ios = new ObjectInputStream(is);
                 attData = ios.readObject();
                 ios.close();
                 is.close();
                 session.attributes.put(attributeName, attData);
              }
            session.attributes.put("PRIMARYORG",ab.getOrganisationId());
	   }
           ac.deleteActiveSession(dba,ab); 
           if (!extDba) dba.commit();
           
        } catch (Exception e) { 
            LOG.error("Error: "+e);
            e.printStackTrace();
            return null;
        } finally {
            try {
                  if (!extDba && dba != null) dba.disconnect();
            } catch (Exception e) {
	       LOG.error(e);
            }
    	}

        return session;
    }

    private boolean persistSession(DBAction dba, Session2 session)
    {
       boolean extDba = dba != null;
       ActiveSessionManager ac = new ActiveSessionManager();
       ActiveSessionBean ab = new ActiveSessionBean();
       Object attData = null;
       String attributeName = null;

       try {
 	  if (!ClusterManagement.encryptSessionId())
          {
             ab.setSessionId(session.sessionId);
          } else {
             ab.setSessionId(Crypto.encryptToString(encryptionKey,session.sessionId));
          }
	  ab.setCreationTime(new Timestamp(System.currentTimeMillis()));

	  if (session.linked)
	  {
	      ab.setDeletionTime(new Timestamp(System.currentTimeMillis()+session.getTimeout()));
	  }
	  else
	  {
	      // Timeout after 2 mins.
	      ab.setDeletionTime(new Timestamp(System.currentTimeMillis()+120000));
	  }
          ab.setDeletionCode("STANDARD");
          ab.setSessionTypeCode("SESSION");
          ab.setSessionCode("WEBSERVICE");
          ab.setEntityTypeCode("PERSON");
          ab.setEntityId((Integer)session.attributes.get("IPPERSON"));
          ab.setOrganisationId((Integer)session.attributes.get("PRIMARYORG"));



          // Iterate across all the attributes and build the data object.
          // All objects are serialised so can be used across JVM
          Iterator<String> iterator = session.attributes.keySet().iterator();
          attributeName = null;
          StringBuffer data = new StringBuffer(2000);
          Object attribute = null;
          String b64encoded = null;
          boolean first = true;
          ByteArrayOutputStream baos = null;
          ObjectOutputStream oos = null;
          byte[] serialisedByteArray = null;

          // Iterate across the attributes and store those that are persist in the web services sessions
          while (iterator.hasNext())
          {
             attributeName = iterator.next();
             if (!(attributeName.equals("MIFORM") 
                || attributeName.equals("PERSON")
                || attributeName.equals("USERID")
                || attributeName.equals("PRIMARYORG")))
             {
                attribute = session.attributes.get(attributeName);
   	        baos = new ByteArrayOutputStream();
   	        oos = new ObjectOutputStream(baos);
	        oos.writeObject(attribute);
	        oos.close();
	        baos.close();
	        b64encoded = Base64.encodeBytes(baos.toByteArray());
                
	        if (!first) data.append(",");
	        else first = false;
		     
	        data.append(attributeName);
	        data.append("=");
	        data.append(b64encoded);
                
            }
            
          }

       	  if (data.length() > 0)
       	  {
              if (ClusterManagement.encryptSessionData()) 
              {
                  ab.setSessionData(Crypto.encryptToString(encryptionKey,data.toString()));
              } else {
                  ab.setSessionData(data.toString());
              }
          }

          if (ClusterManagement.checkSumRows())
          {
	      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
              ab.setCheckSum(Crypto.oneWayHash64(ab.getSessionData()+ab.getSessionId()+sdf.format(ab.getDeletionTime())));
          }


      } catch (Exception e)
      {
   	  Log.error("Unable to encrypt session information during serialisation");
 	  e.printStackTrace();
          return false;
      }
     
      try {
       
           // Do the actual serialise of the session
           if (!extDba) dba = new DBAction();
           ac.insertActiveSession(dba, ab);
           if (!extDba) dba.commit();
   
       
        } catch (Exception e) { 
            LOG.error("Error: "+e); 
            e.printStackTrace();
	    return false;
        } finally {
            try {
                  if (!extDba && dba != null) dba.disconnect();
            } catch (Exception e) {
	       LOG.error(e);
            }
    	}

        return true;
    }

    public static void createSessionRecord(DBAction dba, String sessionId, Integer entityId, Integer orgId, String host)
    {

       boolean extDba = dba != null;
       ActiveSessionManager ac = new ActiveSessionManager();
       ActiveSessionBean ab = new ActiveSessionBean();

       try {
           if (!extDba) dba = new DBAction();
           ab.setCreationTime(new Timestamp(System.currentTimeMillis()));
           // Create the session with a timeout of 1 day.
           ab.setDeletionTime(new Timestamp(System.currentTimeMillis()+86400000));
           ab.setDeletionCode("STANDARD");
           ab.setSessionTypeCode("SESSION");
           ab.setSessionCode("FRONTEND");
           ab.setSessionData("HOST="+host);
           ab.setEntityTypeCode("PERSON");
           ab.setEntityId(entityId);
           ab.setOrganisationId(orgId); 
           ab.setSessionId(Crypto.encryptToString(encryptionKey, sessionId));
           ab.setHost(ClusterManagement.getServerName());
           ac.insertActiveSession(dba, ab);
           if (!extDba) dba.commit();
        } catch (Exception e) { 
            LOG.error("Error: "+e); 
            e.printStackTrace();
        } finally {
            try {
                  if (!extDba && dba != null) dba.disconnect();
            } catch (Exception e) {
	       LOG.error(e);
            }
    	}
    } 

    public static String decryptSessionId(String sessionId)
    {
       try {
          return Crypto.decryptFromString(encryptionKey, sessionId);
       } catch (Exception e) {
          e.printStackTrace();
          return null;
       }
    }

    public static void removeSession(DBAction dba, String sessionId)
    {
	if (!DBConnectionManager.getInstance().isAppPoolInitialised())
	{
	    return;
	}
	
       boolean extDba = dba != null;

       try 
       {
           WebServicesSessionManager manager = getInstance();
           synchronized (manager) { manager.sessions.remove(sessionId); }

           if (!extDba) dba = new DBAction();

           ActiveSessionManager ac = new ActiveSessionManager();
           ActiveSessionBean ab = new ActiveSessionBean();
           ab.setSessionId(Crypto.encryptToString(encryptionKey, sessionId));
           ab = ac.selectActiveSession(dba, ab);
           if (ab != null)
           {
              // Web service sessions and sessions registered with this host are deleted directly
              if ("WEBSERVICE".equals(ab.getSessionCode()) || ClusterManagement.getServerName().equals(ab.getHost()))
              {
                 ac.deleteActiveSession(dba, ab);
                 if (!extDba) dba.commit();
              } else {
                 // notify all hosts that it is safe to remove this session
                 ClusterManagement.getInstance().notifySessionKill(ab.getEntityId(), sessionId);
              }
           }
        } catch (Exception e) { 
            LOG.error("Error: "+e); 
            e.printStackTrace();
        } finally {
            try {
                  if (!extDba && dba != null) dba.disconnect();
            } catch (Exception e) {
	       LOG.error(e);
            }
    	}
    } 

    /**
     * Deletes the front-end session records registered for this server.
     */
    public static void clearSessionList(DBAction dba, String sessionId)
    {
        boolean extDba = dba != null;
        // Nothing to clear when sessions are replicated
        if (ClusterManagement.isSessionReplication()) return;

        try {
           // If no dba is passed in use a new one.
           if (!extDba) dba = new DBAction();
           ActiveSessionManager ac = new ActiveSessionManager();

           ac.deleteActiveSessionByHost(dba, ClusterManagement.getServerName(), "SESSION","FRONTEND");
           if (!extDba) dba.commit();
        } catch (Exception e) {
            LOG.error("Error: "+e);
            e.printStackTrace();
        } finally {
            try {
                  if (!extDba && dba != null) dba.disconnect();
            } catch (Exception e) {
	       LOG.error(e);
            }
        }
    }

    public boolean isSimpleAuthentication()
    {
        return simpleAuthentication;
    }
}
