/**
 * Type of the canvas's gameObject field, which nothing reads or sets; it has no members of its own.
 */
final class GameObject
{
}
