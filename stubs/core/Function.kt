// Stand-in for kotlin.Function under the renamed package that runtime/ imports.
package core

interface Function<out R>
