/*
 * Serves the Thrift MajorTom service by handing each Invocation to an InvocationDispatch and
 * packing the outcome into an InvocationResult. A result carries the invocation's num, a success
 * flag, and either the serialized return value or the serialized exception. Failures are caught
 * and returned as data rather than thrown to Thrift, and invokeAndForget runs the same path but
 * drops the result.
 */
package com.torlelin.major.tom.rpc;

import com.torlelin.major.tom.rpc.thrift.Invocation;
import com.torlelin.major.tom.rpc.thrift.InvocationResult;
import com.torlelin.major.tom.rpc.thrift.MajorTom;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

public class MajorTomDelegate implements MajorTom.Iface {

    private Logger log = Logger.getLogger(MajorTomDelegate.class);

    private InvocationDispatch invocationDispatch;

    public MajorTomDelegate(InvocationDispatch invocationDispatch){
        this.invocationDispatch = invocationDispatch;
    }

    @Override
    public boolean ping() throws TException {
        return true;
    }

    @Override
    public InvocationResult invoke(Invocation invocation) throws TException {
        return getInvocationResult(invocation);
    }

    protected InvocationResult getInvocationResult(Invocation invocation){

        InvocationResult result = new InvocationResult();
        // Set before the try so that failed results carry the number too.
        result.setNum(invocation.num);
        try {
            log.trace("Started " + invocation.methodName + ", on:" + invocation.targetInterface);

            Object returnValue = this.invocationDispatch.invoke(invocation.targetInterface,
                    invocation.methodName, invocation.serializedArguments);
            result.setSuccess(true);
            // A null return leaves serializedResult unset, so success with no result stands for
            // null.
            if (returnValue != null){
                // A non-Serializable return value throws ClassCastException here, and the catch
                // then turns success back to false.
                byte[] serialize = SerializationUtils.serialize((Serializable) returnValue);
                result.setSerializedResult(serialize);
            }

            log.trace("Finished " + invocation.methodName + ", on:" + invocation.targetInterface);

        } catch (Exception e) {
            log.warn(invocation.targetInterface + "," + invocation.methodName + " failed - " + e);
            result.setSuccess(false);
            byte[] serialize = new byte[0];
            try{
                // The service's own exception is sent, not the reflection wrapper around it.
                serialize = SerializationUtils.serialize(e instanceof InvocationTargetException ? e.getCause() : e);
            }catch (Exception serializationError){
                log.error(invocation.targetInterface + "," + invocation.methodName + " failed to serialize exception.", e);
                // If the exception cannot be serialized, the serialization error is sent in its
                // place.
                serialize = SerializationUtils.serialize(serializationError);
            }
            result.setSerializedException(serialize);
        }
        return result;
    }

    @Override
    public void invokeAndForget(Invocation invocation) throws TException {
        // The result is discarded, so a failure here shows only in the log.
        getInvocationResult(invocation);
    }
}
