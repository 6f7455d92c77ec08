/*
 * Manages router port mappings over UPnP through the weupnp library. Each public method first
 * discovers a gateway with findGateway and then works through the protected helpers.
 * addPortMapping checks for an existing mapping with searchMappings before adding one and reading
 * it back with queryMapping, findPortMapping only searches, and deletePortMapping calls
 * removeMapping. Results come back as ResultCode values, and mapping details are copied into a
 * caller-supplied PortMapping when it is non-null. No state is kept between calls, so every call
 * repeats gateway discovery.
 */
package net.zenvalin.store;

import org.bitlet.weupnp.GatewayDevice;
import org.bitlet.weupnp.GatewayDiscover;
import org.bitlet.weupnp.PortMappingEntry;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.archive.ResultCode;
import app.archive.TextUtil;
import app.net.util.NetUtil;

public class PortMapper
{
	/**
	 * A pervPort of zero or less gives MRET_ERR_INVALID_PARM before any gateway discovery;
	 * otherwise a missing gateway gives MRET_ERR_NOT_SUPPORT and removeMapping decides the rest.
	 */
	public ResultCode deletePortMapping( int externalPort, int pervPort, Protocol proto ) {
		ResultCode ret = ResultCode.MRET_SUCCESS;
	    if( pervPort > 0 ) {
	    	GatewayDevice gateway = findGateway();
	    	if( null == gateway )
	    		ret = ResultCode.MRET_ERR_NOT_SUPPORT;
	    	else
	            ret = removeMapping( gateway, pervPort, proto );
	    }
	    else
	    	ret = ResultCode.MRET_ERR_INVALID_PARM;
	    return ret;
	}
	
	/**
	 * Checks run in order: protocol, both ports positive, a gateway found, a local IPv4 address
	 * known. Each failed check returns its own code before anything on the gateway changes.
	 */
	public ResultCode addPortMapping( Connectivity check,
			                          int externalPort,
			                          int port,
			                          Protocol protocol,
			                          long duration,
			                          String desc,
			                          PortMapping outMapping
			                          )
    {
		ResultCode ret = ResultCode.MRET_SUCCESS;
		String proto = null;
		if( Protocol.PROTO_TCP == protocol )
			proto = "TCP";
		else if( Protocol.PROTO_UDP == protocol )
			proto = "UDP";
		else
			return ResultCode.MRET_ERR_INVALID_PARM;

		if( externalPort > 0 && port > 0 ) {
	        GatewayDevice gateway = findGateway();
	        if( null == gateway )
	        	return ResultCode.MRET_ERR_NOT_SUPPORT;
	        String addr = NetUtil.localIpv4Address();
	        if( null == addr || addr.isEmpty() )
	        	return ResultCode.MRET_ERR_NO_EXIST;
	        
            PortMapping dupMapping = new PortMapping();
            dupMapping.reset();
            // Non-strict search: it stops at the first mapping of this host with the same protocol
            // whose internal port equals externalPort, and it deletes nothing.
            ret = searchMappings( gateway,
                                    check,
                                    externalPort,
                                    protocol,
                                    false,
                                    null,
                                    dupMapping );

		    // An enabled existing mapping is reused. Its details go to outMapping and nothing is
		    // added.
		    if( ResultCode.MRET_SUCCESS == ret && dupMapping.enabled ) {
            	if( null != outMapping ) {
	            	outMapping.enabled = dupMapping.enabled;
	                outMapping.leaseDuration = dupMapping.leaseDuration;
	                outMapping.port = dupMapping.port;
	            	outMapping.internalAddress = dupMapping.internalAddress;
            	}
		    }
		    else {
                // A disabled match is deleted by its external port before a fresh add. When the
                // search found nothing or failed, no delete is attempted.
                if( ResultCode.MRET_SUCCESS == ret )
                    removeMapping( gateway, dupMapping.port, protocol );

		        // The body runs once and then repeats while triCount, compared before its
		        // increment, is below 500, so at most 501 add attempts are made.
		        final int limit_count = 500;
		        int triCount = 0;
		        PortMappingEntry relay = new PortMappingEntry();
		        
		        // Move on to the next port while the current one is already taken
		        do {
		            try {
		                // port is passed first to both addPortMapping and
		                // getSpecificPortMappingEntry. A refused add with an entry already at port
		                // advances port by one and retries; a refused add with no such entry ends
		                // the loop as MRET_ERR_FAIL. Example: if 8080 and 8081 are taken, the
		                // third attempt uses 8082.
		                if( !gateway.addPortMapping( port, externalPort, addr, proto, desc ) ) {
		                	if( gateway.getSpecificPortMappingEntry( port, proto, relay ) ) {
		                		port++;
		                		ret = ResultCode.MRET_ERR_EXIST_ALREADY;
		                	}
		                	else
		                		ret = ResultCode.MRET_ERR_FAIL;
		                }
		                else {
		            	    // outMapping is prefilled, so it holds this host's address and the
		            	    // chosen port even if the read-back fails. Success is reported
		            	    // whatever queryMapping returns.
		            	    if( null != outMapping ) {
		            	    	outMapping.internalAddress = addr;
		            	    	outMapping.enabled = true;
		            	    	outMapping.port = port;
		            	    }

			            	queryMapping( gateway, port, protocol, outMapping );
		            	    ret = ResultCode.MRET_SUCCESS;
		                }
		            } catch( Exception exceptn ) {
		                // The loop repeats only on MRET_ERR_EXIST_ALREADY, so any gateway
		                // exception ends it.
		                ret = ResultCode.MRET_ERR_FAIL;
		            }
		        } while( triCount++ < limit_count && ( ResultCode.MRET_ERR_EXIST_ALREADY == ret ) );
		    }
        }
        else
	    	ret = ResultCode.MRET_ERR_INVALID_PARM;
		return ret;
    }

    public ResultCode findPortMapping( Connectivity check,
                            int port,
                            Protocol protocol,
                            boolean strict,
                            String descNeedle,
                            PortMapping outMapping )
    {
		ResultCode ret = ResultCode.MRET_ERR_NO_EXIST;
	    if( port > 0 ) {
	        GatewayDevice gateway = findGateway();
	        if( null != gateway )
				ret = searchMappings( gateway, check, port, protocol, strict, descNeedle, outMapping );
	        else
	        	ret = ResultCode.MRET_ERR_NOT_SUPPORT;
	    }
	    else
	    	ret = ResultCode.MRET_ERR_INVALID_PARM;
		return ret;
    }

	/**
	 * Remove the port mapping from the gateway.
	 */
	protected ResultCode removeMapping( GatewayDevice gateway, int port, Protocol protocol ) {
		// Null gateway, unsupported protocol and non-positive port each give
		// MRET_ERR_INVALID_PARM. A false reply from the gateway and a printed exception both give
		// MRET_ERR_FAIL.
		ResultCode value = ResultCode.MRET_SUCCESS;
		if( null == gateway )
			value = ResultCode.MRET_ERR_INVALID_PARM;
		else {
			String proto = null;
			if( Protocol.PROTO_TCP == protocol )
				proto = "TCP";
			else if( Protocol.PROTO_UDP == protocol )
				proto = "UDP";
			else
				return ResultCode.MRET_ERR_INVALID_PARM;

			if( port <= 0 )
				value = ResultCode.MRET_ERR_INVALID_PARM;
			else {
				try {
					if( gateway.deletePortMapping( port, proto ) )
			            value = ResultCode.MRET_SUCCESS;
					else
		            	value = ResultCode.MRET_ERR_FAIL;
				} catch (Exception exceptn) {
					exceptn.printStackTrace();
	            	value = ResultCode.MRET_ERR_FAIL;
				}
			}
		}
		return value;
	}

	/**
	 * Query the mapping of one port on the gateway.
	 */
	protected ResultCode queryMapping( GatewayDevice gateway, int port, Protocol protocol, PortMapping outMapping ) {
		// Uses the same parameter checks as removeMapping. On a hit, outMapping gets the entry's
		// client address and external port, a zero lease, and enabled only when the entry's
		// enabled field reads "1". A miss or an exception gives MRET_ERR_FAIL and leaves
		// outMapping untouched.
		ResultCode value = ResultCode.MRET_SUCCESS;
		if( null == gateway )
			value = ResultCode.MRET_ERR_INVALID_PARM;
		else {
			String proto = null;
			if( Protocol.PROTO_TCP == protocol )
				proto = "TCP";
			else if( Protocol.PROTO_UDP == protocol )
				proto = "UDP";
			else
				return ResultCode.MRET_ERR_INVALID_PARM;

			if( port <= 0 )
				value = ResultCode.MRET_ERR_INVALID_PARM;
			else {
				PortMappingEntry entry_key = new PortMappingEntry();
		        boolean result;
		        try {
		            result = gateway.getSpecificPortMappingEntry( port, proto, entry_key );
		            if( result ) {
		            	value = ResultCode.MRET_SUCCESS;
		            	if( null != outMapping ) {
		                	outMapping.internalAddress = entry_key.getInternalClient();
		            		outMapping.port = entry_key.getExternalPort();
		            		outMapping.leaseDuration = 0;
		                	outMapping.enabled = "1".equals(TextUtil.nonNullOrDefault( entry_key.getEnabled(), "", false ) );
		            	}
		            }
		            else
		            	value = ResultCode.MRET_ERR_FAIL;
				} catch (Exception exceptn) {
					exceptn.printStackTrace();
			        value = ResultCode.MRET_ERR_FAIL;
				}
			}
		}
        return value;
	}

	/**
	 * Look up the mapping of the local host for the port. In strict mode the other
	 * mappings of the host whose description contains the needle are removed.
	 */
	protected ResultCode searchMappings( GatewayDevice gateway,
			                               Connectivity check,
			                               int port,
			                               Protocol protocol,
			                               boolean strict,
			                               String descNeedle,
			                               PortMapping outMapping )
	{
		ResultCode value = ResultCode.MRET_ERR_NO_EXIST;

		// Collects, in strict mode, the external ports to delete once the scan ends; the cleanup
		// loop unboxes them as Integer.
		List list = new ArrayList();
        boolean result;

		if( null == gateway )
			value = ResultCode.MRET_ERR_INVALID_PARM;
		else  {
			String proto = null;
			if( Protocol.PROTO_TCP == protocol )
				proto = "TCP";
			else
			if( Protocol.PROTO_UDP == protocol )
				proto = "UDP";
			else
				return ResultCode.MRET_ERR_INVALID_PARM;

			if( port <= 0 )
				value = ResultCode.MRET_ERR_INVALID_PARM;
			else {
				String host = NetUtil.localIpv4Address();

				if( null == host || host.isEmpty() )
					value = ResultCode.MRET_ERR_NO_EXIST;
				else {
					value = ResultCode.MRET_ERR_NO_EXIST;
					// An empty needle matches every description, so strict mode without a needle
					// collects all of this host's other mappings for the protocol.
					if( null == descNeedle )
						descNeedle = "";
					// entry_key is reused for every index and never reassigned. The loop therefore
					// ends only through a break (no entry at the index, a non-strict match, or two
					// failed gateway queries in a row) or through the disconnect return.
					PortMappingEntry entry_key = new PortMappingEntry();
					int port_mapping = 0;
					int failures = 0;
					do {
						try {
							// A null check skips the connection test. A disconnected check returns
							// MRET_ERR_NOT_CONNECTED at once, and nothing collected so far is
							// deleted.
							if( null == check || check.isConnected() ) {
							 	result = gateway.getGenericPortMappingEntry( port_mapping, entry_key );
								failures = 0;
								if( result ) {
	    							// A candidate needs this host as its internal client and the
	    							// same protocol. Its internal port then decides between a
	    							// match and, in strict mode, a deletion candidate.
	    							boolean match = host.equals(entry_key.getInternalClient());
	    							if( match ) {
	    							    match = proto.equals( TextUtil.nonNullOrDefault( entry_key.getProtocol(), "", false ) );

	    							    if( match ) {
	    							    	if( port == entry_key.getInternalPort() ) {
	    							    		value = ResultCode.MRET_SUCCESS;
	    							    		if( null != outMapping ) {
	        							        	outMapping.internalAddress = entry_key.getInternalClient();
	        							        	outMapping.port = entry_key.getExternalPort();
	        							        	outMapping.enabled = "1".equals(TextUtil.nonNullOrDefault( entry_key.getEnabled(), "", false ) );
	        							        	outMapping.leaseDuration = 0;
	    							    		}
	    							    		if( !strict )
	    							    			break;
	    							    	}
	    							    	else
	    								    if( strict && ( descNeedle.isEmpty() || entry_key.getPortMappingDescription().indexOf( descNeedle ) >= 0 ) )
	    								    	list.add( entry_key.getExternalPort() );
	    							    }
	    							}
							    }
								else
									break;
							}
							else
								return ResultCode.MRET_ERR_NOT_CONNECTED;
						} catch( Exception exceptn ) {
							// An exception skips this index, and the scan moves on to the next
							// one; a gateway whose query fails twice in a row ends the scan.
							exceptn.printStackTrace();
							if( ++failures > 1 )
								break;
						}
						port_mapping++;
					} while( entry_key != null );

					// Deletion waits until the scan is over, so the table is not changed while it
					// is walked by index. Each delete's result is ignored, and an exception there
					// is printed and skipped.
					Iterator iter = list.iterator();
					while( iter.hasNext() ) {
						try{
							int itd = (Integer)iter.next();
							result = gateway.deletePortMapping( itd, proto );
						}
						catch( Exception exceptn ) {
			            	exceptn.printStackTrace();
						}
					}
					list.clear();
				}
			}
		}
        return value;
	}

    /**
     * Locate at most one active gateway in your net.
     */
	protected GatewayDevice findGateway()
    {
        // Each discovery exception is printed and treated as finding nothing. With gateways found,
        // getValidGateway makes the choice. Either kind of absence returns null, which every
        // caller turns into MRET_ERR_NOT_SUPPORT.
        GatewayDevice gateway = null;
        Map discovered = null;
		// Every call builds a new GatewayDiscover, so nothing from an earlier search is reused.
		GatewayDiscover portMapper = new GatewayDiscover();
        
        try {
			discovered = portMapper.discover();
		} catch (SocketException exceptn) {
			discovered = null;
			exceptn.printStackTrace();
		} catch (UnknownHostException exceptn) {
			discovered = null;
			exceptn.printStackTrace();
		} catch (IOException exceptn) {
			discovered = null;
			exceptn.printStackTrace();
		} catch (SAXException exceptn) {
			discovered = null;
			exceptn.printStackTrace();
		} catch (ParserConfigurationException exceptn) {
			discovered = null;
			exceptn.printStackTrace();
		}

        if( discovered == null || discovered.isEmpty() ) {
            System.out.println( "No gateways found" );
        }
        else {
            gateway = portMapper.getValidGateway();
            if( null == gateway ) {
                System.out.println( "No active gateway device found" );
            }
        }
        return gateway;
    }

}
