package app.builtins

import fg.e_2

// True when the descriptor passes the ih.e_2.x check and its outer class id is one of the known ids
fun BuiltinClassIds.isBuiltinClass(classDescriptor: e_2): Boolean =
    ih.e_2.x(classDescriptor) && mh.c_2.k(classDescriptor)?.g() in builtinClassIds()
