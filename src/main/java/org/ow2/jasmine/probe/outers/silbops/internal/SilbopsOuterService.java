/*
 * Provides an iPOJO component that hands out one JSilbopsOuter for each output name, creating and
 * starting it on the first request and caching it in outerList. Each public method either calls
 * its double-underscore counterpart directly or, when the InstanceManager passed to
 * _setInstanceManager lists that method, wraps the call in onEntry, onExit and onError
 * notifications. The outputType field is read and written through onGet and onSet in the same way
 * when the manager registers it. With the no-argument constructor no manager is set, so every flag
 * stays false and every call goes straight through.
 */
package org.ow2.jasmine.probe.outers.silbops.internal;

import java.util.ArrayList;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;
import org.apache.felix.ipojo.annotations.Component;
import org.apache.felix.ipojo.annotations.Invalidate;
import org.apache.felix.ipojo.annotations.Provides;
import org.apache.felix.ipojo.annotations.ServiceProperty;
import org.apache.felix.ipojo.annotations.Validate;
import org.ow2.jasmine.probe.JasmineOutput;
import org.ow2.jasmine.probe.outer.JasmineOuter;
import org.ow2.jasmine.probe.outer.JasmineOuterException;
import org.ow2.jasmine.probe.outers.JOuter;
import org.ow2.jasmine.probe.outers.JOuterService;

/**
 * Silbops outer service class
 *
 */
@Component(name="SilbopsOuterService")
@Provides
public class SilbopsOuterService extends JOuterService implements
		Pojo {

	/**
	 * Stays null unless a non-null manager reaches _setInstanceManager.
	 */
	private InstanceManager __IM;

	// Proxied fields :
	private boolean __FoutputType;	
	@ServiceProperty(name="output.type", value="silbops")	
	private String outputType;

	// Proxied fields accessors:
        String __getoutputType(){
            // If the manager has not registered this field, the plain field value is used.
            if (!__FoutputType)
                return outputType;
            return (String) __IM.onGet(this,"outputType");
        }
	void __setoutputType(String _newValue){
            if (!__FoutputType)
		outputType = _newValue;
            else __IM.onSet(this,"outputType",_newValue);
        }
	
	// Proxied methods' configuration :
	private boolean __Mstart;
	private boolean __Mstop;
	/**
	 * The flag's name includes the parameter type so that it matches the key the manager reports
	 * for getOuter.
	 */
	private boolean __MgetOuter$org_ow2_jasmine_probe_JasmineOutput;
		
	/**
	 * no args constructor
	 */
	public SilbopsOuterService() {
		// Passing null leaves __IM unset and all interception flags false.
		this(null);
	}
	
	private SilbopsOuterService(InstanceManager arg) {
		_setInstanceManager(arg);
	}
	
	/**
	 * It starts {@link SilbopsOuterService}
	 */
	public void start()
	{
		if (!__Mstart) {
			__start();
			return;
		}
		try {
			// Passes an empty argument array because start takes no arguments, and onExit receives
			// null because start returns nothing.
			__IM.onEntry(this,"start",new Object[]{});
			__start();
			__IM.onExit(this,"start",null);
		} catch (Throwable e)
		{
			__IM.onError(this,"start",e);
			// The Throwable is rethrown after onError, so callers still see the failure.
			throw e ;
		}
	}

	/**
	 * iPOJO calls this when the component becomes valid, and each call replaces properties with a
	 * new empty list.
	 */
	@Validate private void __start() // Original method
	{
            // empty list of properties
            properties = new ArrayList<>() ;
            System.out.println( "SilbopsOuterService started" );
	}

	/**
	 * It stops {@link SilbopsOuterService}
	 */
	public void stop()
	{
		if (!__Mstop) {
			__stop();
			return;
		}
		try {
			__IM.onEntry(this,"stop",new Object[]{});
			__stop();
			__IM.onExit(this,"stop",null);
		} catch (Throwable e)
		{
			__IM.onError(this,"stop",e);
			throw e ;
		}
	}

	@Invalidate private void __stop() // Original method
	{
	}

	/** 
	 * Returns the {@link JSilbopsOuter} registered under the output's name.
	 * If none available, creates the {@link JSilbopsOuter} and starts it.
	 * {@inheritDoc}
	 */
	public synchronized JasmineOuter getOuter( JasmineOutput jOutput )
			throws JasmineOuterException
	{
		// Because the method is synchronized, concurrent getOuter calls for the same name create
		// at most one outer.
		if (!__MgetOuter$org_ow2_jasmine_probe_JasmineOutput) {
			return __getOuter(jOutput);
                }
		try {
			__IM.onEntry(this,"getOuter$org_ow2_jasmine_probe_JasmineOutput",new Object[]{jOutput});
			JasmineOuter $result =__getOuter(jOutput);
			__IM.onExit(this,"getOuter$org_ow2_jasmine_probe_JasmineOutput",$result);
			return $result;
		} catch (Throwable e)
		{
			__IM.onError(this,"getOuter$org_ow2_jasmine_probe_JasmineOutput",e);
			throw e;
		}
	}

	private JasmineOuter __getOuter(JasmineOutput jOutput)  throws JasmineOuterException// Original method
	{
		String id = jOutput.getName();
		JasmineOuter outer = (JOuter) outerList.get(id);
                
                System.out.println( "SilbopsOuterService to start" );
		// Only the first request for a name creates and starts an outer; for example, a second
		// request for the same output returns the cached instance.
		if ( outer == null )
		{
			outer = new JSilbopsOuter ( jOutput ) ;

			outerList.put( id, ( JOuter ) outer ) ;
			( ( JOuter ) outer).start();
		}
		return outer;
	}
	private void _setInstanceManager(InstanceManager arg) {
		if (arg == null)
			return;
		__IM = arg;
		// A null set from the manager leaves the matching flags false.
		Set set = __IM.getRegistredFields();
		if (set!=null)
		{
			if (set.contains("outputType"))
					__FoutputType = true;
		}
		set = __IM.getRegistredMethods();
		if (set!=null)
		{
			if (set.contains("start"))
				__Mstart = true;
			if (set.contains("stop"))
				__Mstop = true;
			if (set.contains("getOuter$org_ow2_jasmine_probe_JasmineOutput"))
				__MgetOuter$org_ow2_jasmine_probe_JasmineOutput = true;
		}
	}

	/**
	 * Returns null when the object was built with the no-argument constructor.
	 */
	public ComponentInstance getComponentInstance() {
		return __IM;
	}

}
