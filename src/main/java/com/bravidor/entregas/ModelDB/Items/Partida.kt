package com.bravidor.entregas.ModelDB.Items

val String.toFoliosJSON: String
get()
{
    var foliosJSON = """{"folios":[]}"""
    // An empty string short-circuits to an empty folios list. Without this, split would produce
    // one empty element.
    if (this == "")
    {
        return foliosJSON
    }
    val foliosArray = this.split(",")
    // split always returns at least one element, so this branch runs for any non-empty input.
    if (foliosArray.count() > 0)
    {
        val foliosMap = mutableMapOf<String, Any>()
        foliosMap["folios"] = mutableListOf<String>()
        for(element in foliosArray)
        {
            (foliosMap["folios"] as MutableList<String>).add(element)
        }
        foliosJSON = foliosMap.toString()
    }
    return foliosJSON
}

/**
 * Only exactly 1 maps to true; 0, 2 and negative values are all false.
 */
val Int.boolean: Boolean get() = this == 1
