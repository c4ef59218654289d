/**
 * Type of the canvas's overlay field, which nothing sets; it has no members of its own.
 */
final class Overlay
{
}
