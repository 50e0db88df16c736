// Stand-in for the React Native print module's option record, which is not to be had here:
// only the two fields that the print job reads.
package expo.modules.print

class PrintOptions(@JvmField val html: String?, @JvmField val uri: String?)
