// Stand-in for the Syringe dependency-injection library (not served by any registry): the builders
// that a module such as ClockworkModule extends to create and wire its instances.
package com.avast.syringe.config.perspective

import java.lang.reflect.{Field, Modifier}
import java.util

import com.avast.jmx.MyDynamicBean
import com.avast.syringe.Provider
import com.avast.syringe.config.ConfigProperty
import javax.annotation.PostConstruct

import scala.collection.mutable.ListBuffer

trait Builder[T] {
  def initialize(): T
}

/**
 * Exposes every instance the builder initializes over JMX.
 */
trait JMXRegistry[T] extends Builder[T] {
  abstract override def initialize(): T = {
    val instance = super.initialize()
    MyDynamicBean.exposeAndRegisterSilently(instance)
    instance
  }
}

trait SyringeModule {

  def __sm__[T](instance: T): T = instance

  /**
   * Records properties in call order; initialize creates the instance through its no-arg
   * constructor and sets each property on the field of that name.
   */
  class SyringeBuilder[T](instanceClass: Class[_]) extends Builder[T] {

    private val properties = ListBuffer[(String, () => Any)]()

    def inject(name: String, value: => Any): this.type = {
      properties += ((name, () => value))
      this
    }

    def initialize(): T = {
      val constructor = instanceClass.getDeclaredConstructor()
      constructor.setAccessible(true)
      val instance = constructor.newInstance().asInstanceOf[AnyRef]
      val fields = instanceFields
      val injected = properties.map(_._1).toSet
      for ((name, value) <- properties) {
        val field = fields.getOrElse(name, throw new IllegalArgumentException(instanceClass.getName + " has no property " + name))
        val resolved = resolve(value(), field)
        if (classOf[util.List[_]].isAssignableFrom(field.getType)) {
          list(instance, field).add(resolved)
        } else {
          field.set(instance, resolved)
        }
      }
      for (field <- fields.values) {
        if (classOf[util.List[_]].isAssignableFrom(field.getType)) {
          list(instance, field)
        }
        val property = field.getAnnotation(classOf[ConfigProperty])
        if (property != null && !property.optional && !injected(field.getName)
          && (field.getType.isPrimitive || field.get(instance) == null)) {
          throw new IllegalStateException("Property " + field.getName + " of " + instanceClass.getName + " is not set")
        }
      }
      for (method <- instanceClass.getMethods if method.isAnnotationPresent(classOf[PostConstruct])) {
        method.invoke(instance)
      }
      instance.asInstanceOf[T]
    }

    private def instanceFields: Map[String, Field] = {
      val classes = Iterator.iterate[Class[_]](instanceClass)(_.getSuperclass).takeWhile(_ != null).toList
      classes.reverse.flatMap(_.getDeclaredFields).filterNot(f => Modifier.isStatic(f.getModifiers)).map { field =>
        field.setAccessible(true)
        field.getName -> field
      }.toMap
    }

    private def resolve(value: Any, field: Field): Any = value match {
      case builder: Builder[_] => resolve(builder.initialize(), field)
      case provider: Provider[_] if !classOf[Provider[_]].isAssignableFrom(field.getType) => provider.getInstance()
      case other => other
    }

    private def list(instance: AnyRef, field: Field): util.List[Any] = {
      if (field.get(instance) == null) {
        field.set(instance, new util.ArrayList[Any]())
      }
      field.get(instance).asInstanceOf[util.List[Any]]
    }
  }

}
