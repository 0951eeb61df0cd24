// Stand-in for the JMX helper library (not served by any registry): a DynamicMBean over one
// object whose @JMXProperty fields are read-only attributes and whose @JMXOperation methods are
// operations.
package com.avast.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyDynamicBean implements DynamicMBean {

    private static final Logger LOGGER = LoggerFactory.getLogger(MyDynamicBean.class);
    private static final AtomicLong INSTANCES = new AtomicLong();

    private final Object object;
    private final Map<String, Field> attributes = new LinkedHashMap<String, Field>();
    private final Map<String, Method> operations = new LinkedHashMap<String, Method>();

    public MyDynamicBean(Object object) {
        this.object = object;
        for (Class<?> cls = object.getClass(); cls != null; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.isAnnotationPresent(JMXProperty.class) && !attributes.containsKey(field.getName())) {
                    field.setAccessible(true);
                    attributes.put(field.getName(), field);
                }
            }
            for (Method method : cls.getDeclaredMethods()) {
                if (method.isAnnotationPresent(JMXOperation.class) && !operations.containsKey(method.getName())) {
                    method.setAccessible(true);
                    operations.put(method.getName(), method);
                }
            }
        }
    }

    public static void exposeAndRegisterSilently(Object object) {
        exposeAndRegisterSilently(null, object);
    }

    public static void exposeAndRegisterSilently(String objectName, Object object) {
        try {
            new MyDynamicBean(object).register(objectName == null ? defaultName(object) : new ObjectName(objectName));
        } catch (Exception e) {
            LOGGER.warn("Cannot register MBean for {}: {}", object, e.toString());
        }
    }

    /**
     * Registers under a name made of the object's package and class, unique to this instance.
     */
    public void register() {
        try {
            register(defaultName(object));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot register MBean for " + object, e);
        }
    }

    private void register(ObjectName name) throws Exception {
        ManagementFactory.getPlatformMBeanServer().registerMBean(this, name);
    }

    private static ObjectName defaultName(Object object) throws Exception {
        String className = object.getClass().getName();
        int dot = className.lastIndexOf('.');
        String domain = dot < 0 ? "default" : className.substring(0, dot);
        return new ObjectName(domain + ":type=" + className.substring(dot + 1) + ",id=" + INSTANCES.incrementAndGet());
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
        Field field = attributes.get(attribute);
        if (field == null) {
            throw new AttributeNotFoundException(attribute);
        }
        try {
            Object value = field.get(object);
            return value instanceof AtomicLong || value instanceof AtomicInteger ? ((Number) value).longValue() : value;
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        }
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
        throw new AttributeNotFoundException("Read-only attribute " + attribute.getName());
    }

    @Override
    public AttributeList getAttributes(String[] names) {
        AttributeList list = new AttributeList();
        for (String name : names) {
            try {
                list.add(new Attribute(name, getAttribute(name)));
            } catch (Exception e) {
                LOGGER.debug("Cannot read attribute " + name, e);
            }
        }
        return list;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        Method method = operations.get(actionName);
        if (method == null) {
            throw new ReflectionException(new NoSuchMethodException(actionName));
        }
        try {
            return method.invoke(object, params);
        } catch (Exception e) {
            throw new MBeanException(e);
        }
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> attributeInfos = new ArrayList<MBeanAttributeInfo>();
        for (Field field : attributes.values()) {
            attributeInfos.add(new MBeanAttributeInfo(field.getName(), field.getType().getName(), field.getName(), true, false, false));
        }
        List<MBeanOperationInfo> operationInfos = new ArrayList<MBeanOperationInfo>();
        for (Method method : operations.values()) {
            operationInfos.add(new MBeanOperationInfo(method.getName(), method));
        }
        return new MBeanInfo(object.getClass().getName(), null,
                attributeInfos.toArray(new MBeanAttributeInfo[0]), null,
                operationInfos.toArray(new MBeanOperationInfo[0]), null);
    }
}
