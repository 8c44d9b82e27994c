package at.fenvaria.eventbert.data.blog

import at.fenvaria.eventbert.data.ContentObject

data class Blog(var blogHeader: BlogHeader, var content: List<ContentObject>?): Comparable<Blog> {

    fun getLatestArticleDateString(): String? {
        if(!content.isNullOrEmpty()){
            // Sorts descending by ContentObject's own ordering and takes the greatest element's
            // publishDate.
            return content?.sortedWith(reverseOrder<ContentObject>())?.first()?.publishDate
        }else{
           return null
        }
    }

    override fun compareTo(other: Blog): Int {
        // Title order ignores case, so "apple" sorts before "Banana".
        return blogHeader.title.compareTo(other.blogHeader.title, true)
    }
}
