// Stand-ins for kotlin.reflect's KCallable, KDeclarationContainer, KProperty and KClass under the
// renamed package that runtime/ imports. No member of them is called; kotlin-stdlib's declare
// members that runtime/'s references and containers do not implement.
package reflect

interface KCallable<out R>

interface KDeclarationContainer

interface KProperty<out V> : KCallable<V>

interface KClass<T : Any> : KDeclarationContainer
